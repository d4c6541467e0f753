/*
 * Drives the registration screen by typing values into its text fields in layout order and
 * clicking Register. One test expects a valid form to log the app in, store the account name and
 * open the series list, with the account then present on the stub server. The other expects each
 * bad field to carry its own error, with no account created, no screen opened and no login.
 */
package com.bravebex.android

import android.widget.EditText
import com.bravebex.android.activity.MainSeriesActivity
import com.bravebex.android.activity.RegisterActivity
import com.bravebex.android.model.AnansiApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    /**
     * Values go to the EditTexts in layout order; fields left without a value stay empty.
     */
    private fun fillAndRegister(vararg values: String): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.window.decorView.all<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        activity.click("Register")
        return activity
    }

    @Test fun registersThenLogsInAndOpensTheSeries() {
        // "reg" plus at most six digits keeps the name within the server's 10-character limit.
        val name = "reg${System.nanoTime() % 1_000_000}"
        val activity = fillAndRegister(name, "$name@mail.example", "secret1")
        // Polls until a started activity appears and checks that it is the series list.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { assertEquals(MainSeriesActivity::class.java.name, it.component?.className) } != null }
        assertEquals(name, AnansiApp.container.anansi.username())
        assertEquals(name, AnansiApp.container.settings.accountId)
        // The server keys accounts by lower-case username; this name is already lower case.
        assertEquals("$name@mail.example", synchronized(HostedApp.server) { HostedApp.server.accounts.getValue(name).email })
    }

    @Test fun fieldRulesMarkBadFieldsAndNothingIsSent() {
        // Each value breaks one rule: a 5-character username, no @ in the email and a 5-character
        // password.
        val activity = fillAndRegister("short", "not-an-email", "five5")
        assertEquals(listOf("6-10 alphanumeric characters", "Enter a valid email address", "Must be at least 6 characters"),
            activity.window.decorView.all<EditText>().map { it.error?.toString() })
        assertFalse(synchronized(HostedApp.server) { HostedApp.server.accounts.containsKey("short") })
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(AnansiApp.container.anansi.isAuthenticated())
    }
}
