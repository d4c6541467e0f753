// Stands in for Play services' Auth entry point (com.google.android.gms.auth.api): the Google
// sign-in API key and its client.
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Api

object Auth {
    @JvmField
    val GOOGLE_SIGN_IN_API = Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API")

    @JvmField
    val GoogleSignInApi = GoogleSignInApi()
}
