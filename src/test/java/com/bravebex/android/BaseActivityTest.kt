package com.bravebex.android

import com.bravebex.android.activity.LoginActivity
import com.bravebex.android.activity.MainSeriesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    @Test fun screensRedirectToLoginWhenLoggedOut() {
        val activity = Robolectric.buildActivity(MainSeriesActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
