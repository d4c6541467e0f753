// Stands in for Play services' Google sign-in (com.google.android.gms.auth.api.signin): the sign-in
// intent goes to the host's account picker (action ACTION_SIGN_IN), which answers with the chosen
// account in the EXTRA_* extras.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.api.GoogleApiClient

/**
 * Options, account and result are plain holders carried through intent extras, and the result's
 * success rests only on an account being present, while the library's result also carries a Status
 * with the failure code.
 */
class GoogleSignInOptions private constructor(val serverClientId: String?, val requestsEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var requestsEmail = options.requestsEmail

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestEmail() = apply { requestsEmail = true }
        fun build() = GoogleSignInOptions(serverClientId, requestsEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount(val email: String?, val displayName: String?, val idToken: String?)

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?) {
    val isSuccess: Boolean get() = signInAccount != null
}

class GoogleSignInApi {
    fun getSignInIntent(client: GoogleApiClient): Intent {
        val options = client.optionsOf(Auth.GOOGLE_SIGN_IN_API) ?: GoogleSignInOptions.DEFAULT_SIGN_IN
        return Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(EXTRA_REQUEST_EMAIL, options.requestsEmail)
    }

    /** An answer without an account (or no answer, e.g. the picker was cancelled) is a failed result. */
    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
        val account = data?.takeIf { it.hasExtra(EXTRA_EMAIL) || it.hasExtra(EXTRA_ID_TOKEN) }?.let {
            GoogleSignInAccount(it.getStringExtra(EXTRA_EMAIL), it.getStringExtra(EXTRA_DISPLAY_NAME), it.getStringExtra(EXTRA_ID_TOKEN))
        }
        return GoogleSignInResult(account)
    }

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
        const val EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.SERVER_CLIENT_ID"
        const val EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.REQUEST_EMAIL"
        const val EXTRA_EMAIL = "com.google.android.gms.auth.EMAIL"
        const val EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.DISPLAY_NAME"
        const val EXTRA_ID_TOKEN = "com.google.android.gms.auth.ID_TOKEN"
    }
}
