/*
 * Tests behaviour shared by every screen: a screen opened while logged out starts Login and
 * finishes itself, and the delayed loading dialog copes with a cancel that is followed by a new
 * request.
 */
package com.bravebex.android

import com.bravebex.android.activity.LoginActivity
import com.bravebex.android.activity.MainSeriesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    @Test fun screensRedirectToLoginWhenLoggedOut() {
        val activity = Robolectric.buildActivity(MainSeriesActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * The first request is cancelled after 500 ms, before its dialog shows; the second then gets
     * 1500 ms, long enough to show. Exactly one dialog must appear, which proves the cancelled
     * request left nothing pending, and the next cancel must hide that dialog.
     */
    @Test fun loadingStartedAgainAfterACancelShowsOneDialogThatTheNextCancelCloses() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun wait(ms: Long) = shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(ms))
        activity.delayShowLoading("Logging in...")
        wait(500)
        activity.cancelShowLoading()
        activity.delayShowLoading("Logging in...")
        wait(1500)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        activity.cancelShowLoading()
        assertFalse(ShadowDialog.getShownDialogs().single().isShowing)
    }
}
