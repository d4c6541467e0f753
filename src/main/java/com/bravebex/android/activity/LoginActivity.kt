/*
 * Signs the user in, either with a username and password or through Google. On success it stores
 * the account id, passes the returned token to `_anansi.authenticate`, and starts the main series
 * screen as a fresh task. `onCreate` builds the Google client. `signInWithGoogle` launches
 * Google's sign-in under RC_SIGN_IN, and `onActivityResult` hands that result to
 * `handleSignInResult`. Each login path shows a progress dialog, makes its network call on the I/O
 * scheduler, and handles the outcome on the main thread, dismissing the dialog either way.
 */
package com.bravebex.android.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.bravebex.android.anansisdk.model.GoogleLoginRequest
import com.bravebex.android.anansisdk.model.LoginRequest
import com.bravebex.android.anansisdk.model.LoginResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView
import com.bravebex.android.activity.base.BaseActivity

/**
 * Passed to `requestIdToken` so the Google sign-in result carries an ID token, which
 * `handleSignInResult` forwards in the GoogleLoginRequest.
 */
const val WEB_CLIENT_ID = "<WEB_CLIENT_ID>.apps.googleusercontent.com"
/**
 * Links the sign-in intent started in `signInWithGoogle` to its result in `onActivityResult`;
 * results with any other request code are not treated as sign-ins.
 */
const val RC_SIGN_IN = 101

class LoginActivity : BaseActivity(), GoogleApiClient.OnConnectionFailedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoginActivityUI().setContentView(this)

        setTitle("Bravebex Login")


        //GoogleAPI setup
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(WEB_CLIENT_ID)
            .requestEmail()
            .build();
        // `enableAutoManage(this, this)` ties the client's connection to this activity's lifecycle
        // and routes connection failures to `onConnectionFailed`. `_gapiClient` is assigned here,
        // before `signInWithGoogle` can read it.
        _gapiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
            .build();

    }


    fun doLogin(username: String, password: String) {
        val dialog = indeterminateProgressDialog("Logging in as $username...")
        dialog.show()

        // `subscribeOn` runs the request on the I/O scheduler. `observeOn` delivers the response
        // or error on the main thread, where the dialog calls and `startActivity` run.
        _anansi.api.login(LoginRequest(username, password))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                response: LoginResponse ->

                dialog.dismiss()
                _settings.accountId = username
                _anansi.authenticate(response.token, username)
                val i = Intent(this, MainSeriesActivity::class.java)
                // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the main
                // screen cannot return to this login screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
                finish()

            }, { e: Throwable ->
                dialog.dismiss()
                handleError(e)
            })
    }

    fun register() {
        val i = Intent(this, RegisterActivity::class.java)
        startActivity(i)
    }

    fun signInWithGoogle() {
        alert {
            message = Html.fromHtml("Please be sure to read the privacy policy before signing in." +
                    "<br/><br/>If this is your first time signing in, you will begin a <b>free two week trial</b>, after which" +
                    " a subscription will be required to continue using Bravebex.")
            // The neutral button only opens the privacy policy in a viewer and does not start
            // sign-in; only the OK button launches Google's sign-in intent.
            neutralPressed("Privacy Policy") { dialog ->
                dialog.dismiss()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/privacy.html")))
            }
            positiveButton(android.R.string.ok) { dialog ->
                dialog.dismiss()
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(_gapiClient)
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
            negativeButton(android.R.string.cancel) { dialog ->
                dialog.dismiss()
            }
        }.show()
    }

    fun handleSignInResult(gresult: GoogleSignInResult?) {
        // Continues only with a non-null, successful result that has an account. A null result, a
        // failed or cancelled sign-in, or a missing account shows the failure alert instead.
        if (gresult != null && gresult.isSuccess && gresult.signInAccount != null) {
            val dialog = indeterminateProgressDialog("Logging in with Google...")
            dialog.show()

            val acc = gresult.signInAccount!!
            _anansi.api.googleLogin(GoogleLoginRequest(acc.email, acc.displayName, acc.idToken))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    response: LoginResponse ->

                    dialog.dismiss()
                    _settings.accountId = acc.email!!
                    // `authenticate` gets the display name when there is one, and the email
                    // otherwise. `accountId` is always set to the email.
                    _anansi.authenticate(response.token, acc.displayName ?: acc.email!!)
                    val i = Intent(this, MainSeriesActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                    finish()

                }, { e: Throwable ->
                    dialog.dismiss()
                    handleError(e)
                })
        } else {
            alert("Logging in with Google was not successful.") {
                negativeButton(android.R.string.cancel) { dialog ->
                    dialog.dismiss()
                }
            }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);

        // Calls with other request codes are left to `super`. For RC_SIGN_IN, a null or failed
        // result is handled inside `handleSignInResult`.
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Called by the auto-managed client when it cannot connect. If the result has no error
     * message, a generic network hint is shown instead.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        alert(result.errorMessage ?: "Unable to connect to Google. Check your network connection.") {
            negativeButton(android.R.string.cancel) { dialog ->
                dialog.dismiss()
            }
        }.show()
    }

    /**
     * `lateinit`: reading it before `onCreate` assigns it throws.
     */
    lateinit var _gapiClient: GoogleApiClient
}
