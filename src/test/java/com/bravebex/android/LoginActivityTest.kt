/*
 * Covers both ways in from the login screen: the app's own account, whose form appears after
 * tapping the account button, and Google sign-in, whose picker result pickGoogleAccount feeds
 * back. Success is judged by MainSeriesActivity being the next started activity and by the SDK's
 * authentication state. Failure is judged by field errors, an alert's message and no started
 * activity.
 */
package com.bravebex.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.bravebex.android.activity.LoginActivity
import com.bravebex.android.activity.MainSeriesActivity
import com.bravebex.android.anansisdk.model.RegisterRequest
import com.bravebex.android.model.AnansiApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test fun logsInWithUsernameAndPassword() {
        // The account is registered straight through the API, so only the login itself goes
        // through the screen.
        AnansiApp.container.anansi.api.register(RegisterRequest("listener1", "l1@mail.example", "secret1")).blockingFirst()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(1, activity.viewsWithText("Sign in with Google").size)
        activity.click("Use Skyreel Account")
        // The form's two EditTexts come in view order, user name first and password second.
        val (user, password) = activity.window.decorView.all<EditText>()
        user.setText("listener1"); password.setText("secret1")
        activity.click("Login")
        idleUntil { shadowOf(activity).nextStartedActivity?.also { assertEquals(MainSeriesActivity::class.java.name, it.component?.className) } != null }
        assertTrue(AnansiApp.container.anansi.isAuthenticated())
        assertEquals("listener1", AnansiApp.container.anansi.username())
    }

    @Test fun emptyFieldsAreMarkedAndNothingIsSent() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.click("Use Skyreel Account")
        activity.click("Login")
        val (user, password) = activity.window.decorView.all<EditText>()
        assertEquals("Please enter your username", user.error)
        assertEquals("Please enter your password", password.error)
        // With both fields empty, no activity may start.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Opens the login screen, confirms the dialog that follows the Google button and checks that
     * the Google sign-in picker was started. A null answer comes back as RESULT_CANCELED; any
     * other comes back as RESULT_OK with that intent as its data.
     */
    private fun pickGoogleAccount(answer: Intent?): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.click("Sign in with Google")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, picker.action)
        shadowOf(activity).receiveResult(picker, if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer)
        return activity
    }

    @Test fun signsInWithGoogle() {
        // The server is one lazy instance kept across each test's app, so a nanoTime-based address
        // keeps this account new on every run.
        val email = "g${System.nanoTime()}@mail.example"
        val activity = pickGoogleAccount(Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email)
            .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Gwen Listener").putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "id-token"))
        idleUntil { shadowOf(activity).nextStartedActivity?.also { assertEquals(MainSeriesActivity::class.java.name, it.component?.className) } != null }
        // With Google, the display name becomes the user name and the email becomes the account
        // id.
        assertEquals("Gwen Listener", AnansiApp.container.anansi.username())
        assertEquals(email, AnansiApp.container.settings.accountId)
        // The server's account map is read while holding the server's monitor, as every other read
        // of server state here is.
        assertTrue(synchronized(HostedApp.server) { HostedApp.server.accounts.containsKey(email) })
    }

    @Test fun failedGooglePickIsReported() {
        val activity = pickGoogleAccount(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Logging in with Google was not successful.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(AnansiApp.container.anansi.isAuthenticated())
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        val name = signUp()
        // The session is logged out, so the login screen is reached signed out.
        AnansiApp.container.anansi.logout()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.click("Use Skyreel Account")
        val (user, password) = activity.window.decorView.all<EditText>()
        user.setText(name); password.setText("wrong1")
        activity.click("Login")
        // The dialog must carry the server's message for the wrong password.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == "Invalid username or password." }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
