package com.bravebex.android

import android.widget.EditText
import com.bravebex.android.activity.LoginActivity
import com.bravebex.android.activity.MainSeriesActivity
import com.bravebex.android.anansisdk.model.RegisterRequest
import com.bravebex.android.model.AnansiApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test fun logsInWithUsernameAndPassword() {
        AnansiApp.container.anansi.api.register(RegisterRequest("listener1", "l1@mail.example", "secret1")).blockingFirst()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(1, activity.viewsWithText("Sign in with Google").size)
        activity.click("Use Skyreel Account")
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
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
