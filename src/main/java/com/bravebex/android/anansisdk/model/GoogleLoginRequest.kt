package com.bravebex.android.anansisdk.model

/**
 * Body of googleLogin. Any field the Google account lacks is sent as null.
 */
data class GoogleLoginRequest(val email: String?, val displayName: String?, val idToken: String?)
