/*
 * Checks the mini player bar on three screens: the main grid, a series screen and search results
 * for "chimes". The bar is found as the parent of the single progress button, and it is hidden
 * before anything plays. Once an episode plays, each screen shows its titles, toggles pause
 * through the button and opens Now Playing from the title.
 */
package com.bravebex.android

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.bravebex.android.activity.CloseableSeriesActivity
import com.bravebex.android.activity.MainSeriesActivity
import com.bravebex.android.activity.NowPlayingActivity
import com.bravebex.android.mediaservice.MediaState.PAUSED
import com.bravebex.android.mediaservice.MediaState.PLAYING
import com.dd.morphingbutton.impl.IndeterminateProgressButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniPlayerViewTest {
    @get:Rule val queue = EmptyQueue()

    private val Activity.playButton get() = window.decorView.all<IndeterminateProgressButton>().single()

    @Test fun showsTheEpisodeTogglesPlaybackAndOpensNowPlaying() {
        signUp()
        val main = Robolectric.buildActivity(MainSeriesActivity::class.java).setup().get()
        // The main screen is built before playback starts, so the loop below also checks that this
        // screen shows the bar later.
        assertEquals(View.GONE, (main.playButton.parent as View).visibility)
        val series = openSeries("midnight-chimes")
        series.tapEpisode(0, "Play Episode")
        idleUntil { service.mediaState == PLAYING }
        val search = Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "chimes")
        for (screen in listOf(main, series, Robolectric.buildActivity(CloseableSeriesActivity::class.java, search).setup().get())) {
            val bar = screen.playButton.parent as View
            assertEquals(View.VISIBLE, bar.visibility)
            // The bar's first two TextViews are the episode title and the series line.
            val (episode, seriesName) = bar.all<TextView>().take(2)
            assertEquals("Midnight Chimes 1", episode.text.toString())
            // Only the series name and the start of its date are pinned, up to the tens digit of
            // the day.
            assertTrue(seriesName.text.startsWith("Midnight Chimes (1944-01-0"))
            screen.playButton.performClick()
            assertEquals(PAUSED, service.mediaState)
            screen.playButton.performClick()
            assertEquals(PLAYING, service.mediaState)
            (episode.parent as View).performClick()
            assertEquals(NowPlayingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        }
    }
}
