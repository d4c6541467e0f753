package com.bravebex.android

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravebex.android.activity.NewsActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NewsActivityTest {
    @Test fun showsTheServersNewsAndPullToRefreshReloads() {
        signUp()
        val activity = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        val titles = HostedApp.server.news.map { it.title }
        idleUntil { titles.all { activity.newsView.text.contains(it) } }
        activity.newsView.text = ""
        val swipe = activity.window.decorView.all<SwipeRefreshLayout>().single()
        val t = SystemClock.uptimeMillis()
        val x = swipe.width / 2f
        fun touch(action: Int, y: Float) = swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        (1..20).forEach { touch(MotionEvent.ACTION_MOVE, 10f + it * 40) }
        touch(MotionEvent.ACTION_UP, 810f)
        assertTrue(swipe.isRefreshing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Robolectric runs the spinner's animation but not View.onAnimationEnd, which Android's drawing calls at its end.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(swipe.getChildAt(1))
        idleUntil { titles.all { activity.newsView.text.contains(it) } }
        assertFalse(swipe.isRefreshing)
    }
}
