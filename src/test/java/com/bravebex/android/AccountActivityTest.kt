/*
 * Robolectric tests for the account screen, each signing up a new user and reading what the screen
 * shows once it has loaded. They cover the status texts worked out from the server account's trial
 * and payment fields, the subscription buttons and a failed purchase, the light theme switch, and
 * logout. Fields of the server account are changed or read only inside
 * synchronized(HostedApp.server).
 */
package com.bravebex.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.Switch
import com.bravebex.android.activity.AccountActivity
import com.bravebex.android.activity.LoginActivity
import com.bravebex.android.activity.base.getAttrColor
import com.bravebex.android.model.AnansiApp
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    /**
     * The status text fills in after setup, so waiting for it here lets every caller assert at
     * once.
     */
    private fun open(): AccountActivity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        .also { a -> idleUntil { a.statusField.text.isNotEmpty() } }

    /**
     * Hidden buttons stay in subButtons, so only the shown ones are counted.
     */
    private fun shownSkuButtons(a: AccountActivity) = a.subButtons.filter { it.isShown }.map { it.text.toString() }

    @Test fun showsTrialAndSkuButtonsAndPurchaseEndsUnpaid() {
        val name = signUp()
        val a = open()
        assertEquals(1, a.viewsWithText(name).size)
        assertTrue(a.statusField.text.startsWith("Free Access (ends "))
        assertEquals("No Subscription", a.subField.text.toString())
        assertEquals(listOf("Monthly Subscription (\$2.99)", "Yearly Subscription (\$29.99)"), shownSkuButtons(a))
        // Done twice, to check that a failed purchase can be retried: each click ends in a
        // Purchase Error dialog, the dialog is dismissed, and both buttons must show again.
        repeat(2) {
            a.subButtons[0].performClick()
            idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title?.toString() == "Purchase Error" } == true }
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { shownSkuButtons(a).size == 2 }
        }
        // Neither purchase may change the account: it is still on trial. Accounts are keyed by the
        // lowercased name.
        assertEquals("trial", synchronized(HostedApp.server) { HostedApp.server.run { subscription(accounts.getValue(name.lowercase())).status } })
    }

    @Test fun statusTextsFollowTheServer() {
        val name = signUp()
        val account = HostedApp.server.accounts.getValue(name.lowercase())
        val day = 86_400_000L
        // Sets the trial and payment fields on the server, then opens a new screen so that its
        // texts are worked out from those values.
        fun case(trialStart: Date?, paidUntil: Date?, source: String?): List<String> {
            synchronized(HostedApp.server) { account.trialStart = trialStart; account.paidUntil = paidUntil; account.paidSource = source }
            val a = open()
            return listOf(a.statusField.text.toString(), a.subField.text.toString())
        }
        // Default locale, short style: the same form the screen's dates are checked against.
        fun date(d: Date) = DateFormat.getDateInstance(DateFormat.SHORT).format(d)
        val now = System.currentTimeMillis()
        // A trial started 1 day ago ends 13 days from now, so a trial lasts 14 days; one started
        // 15 days ago ended 1 day ago. With no trial and no payment the screen reads No Access,
        // and a future paid-until reads Full Access, shown as Borrowed for source google and
        // External for source external.
        assertEquals(listOf("Free Access (ends ${date(Date(now + 13 * day))})", "No Subscription"), case(Date(now - day), null, null))
        assertEquals(listOf("Expired on ${date(Date(now - day))}", "No Subscription"), case(Date(now - 15 * day), null, null))
        assertEquals(listOf("No Access", "No Subscription"), case(null, null, null))
        assertEquals(listOf("Full Access", "Borrowed Subscription"), case(null, Date(now + 30 * day), "google"))
        assertEquals(listOf("Full Access", "External Subscription"), case(null, Date(now + 30 * day), "external"))
    }

    /**
     * Tapping the single switch saves the setting and restarts the screen.
     */
    @Test fun lightThemeSwitchIsSavedAndRestartsInLightTheme() {
        signUp()
        val a = open()
        a.window.decorView.all<Switch>().single().performClick()
        assertTrue(AnansiApp.container.settings.lightThemeEnabled)
        // The restart must clear the task, so no screen in the old theme stays behind it.
        val restart = shadowOf(a).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val light = Robolectric.buildActivity(AccountActivity::class.java, restart).setup().get()
        // Built from the restart intent, the new screen must resolve the menu background to the
        // light value and show the switch checked.
        assertEquals(0xFFF2F2F2.toInt(), getAttrColor(R.attr.colorMenuBackground, light))
        assertTrue(light.window.decorView.all<Switch>().single().isChecked)
    }

    /**
     * The floating button asks for confirmation; only after the positive button is clicked and the
     * main looper has run does the logout finish, so the checks come after the idle.
     */
    @Test fun logoutClearsTheLoginAndReturnsToLogin() {
        signUp()
        val a = open()
        a.window.decorView.all<FloatingActionButton>().single().performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AnansiApp.container.anansi.isAuthenticated())
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }
}
