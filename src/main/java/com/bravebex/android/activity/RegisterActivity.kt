/*
 * Creates a new account and then logs in with the same credentials. doRegister shows a progress
 * dialog and runs the register call on the IO scheduler, observing the result on the main thread
 * so dialogs and navigation can touch the UI. On success it chains the login call, stores the
 * username as the account id, passes the token to _anansi.authenticate, and replaces the task with
 * the main series screen. Either failure dismisses its own dialog and goes to handleError.
 */
package com.bravebex.android.activity

import android.content.Intent
import android.os.Bundle

import com.bravebex.android.activity.base.BaseActivity
import com.bravebex.android.anansisdk.model.LoginRequest
import com.bravebex.android.anansisdk.model.LoginResponse
import com.bravebex.android.anansisdk.model.RegisterRequest
import com.bravebex.android.anansisdk.model.UserResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView

class RegisterActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		RegisterActivityUI().setContentView(this)
		this.title = "Bravebex Registration"
	}

	fun doRegister(username: String, email: String, password: String) {
		val registerDialog = indeterminateProgressDialog("Registering as $username...")
		registerDialog.show()

		_anansi
				.api
				.register(RegisterRequest(username, email, password))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(
						{ registerResponse: UserResponse ->
							registerDialog.dismiss()
							// The register response itself is not read; success alone starts the
							// login.
							val loginDialog = indeterminateProgressDialog("Logging in as $username...")
							loginDialog.show()
							_anansi
									.api
									.login(LoginRequest(username, password))
									.observeOn(AndroidSchedulers.mainThread())
									.subscribeOn(Schedulers.io())
									.subscribe(
											{ loginResponse: LoginResponse ->
												loginDialog.dismiss()
												// The account id is set before authenticate is
												// called with the token and username.
												_settings.accountId = username
												_anansi.authenticate(loginResponse.token, username)

												// With the task cleared, Back cannot return to
												// registration.
												val intent = Intent(this, MainSeriesActivity::class.java)
												// start the main screen in a fresh task, dropping the back stack
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
												startActivity(intent)
												finish()
											},
											{ ex: Throwable ->
												loginDialog.dismiss()
												handleError(ex)
											})
						},
						{ ex: Throwable ->
							registerDialog.dismiss()
							handleError(ex)
						})
	}
}
