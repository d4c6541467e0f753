/*
 * Expects every news title the test server serves to appear in the news text. It then blanks the
 * text, so that only the pull-to-refresh reload can bring the titles back, and checks that the
 * spinner has stopped.
 */
package com.bravebex.android

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravebex.android.activity.NewsActivity
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewsActivityTest {
    @Test fun showsTheServersNewsAndPullToRefreshReloads() {
        signUp()
        val activity = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        val titles = HostedApp.server.news.map { it.title }
        idleUntil { titles.all { activity.newsView.text.contains(it) } }
        activity.newsView.text = ""
        val swipe = activity.window.decorView.all<SwipeRefreshLayout>().single()
        swipe.pull()
        idleUntil { titles.all { activity.newsView.text.contains(it) } }
        assertFalse(swipe.isRefreshing)
    }
}
