/*
 * Drives the Now Playing screen: the current-episode page, the queue list with its per-row options
 * (remove, skip to, report), the shuffle and series-details menu items, and the page after its
 * fragment is recreated or the screen paused. The helpers read the page's texts and the queue rows
 * and pick a row's option, so the tests work with titles rather than positions.
 */
package com.bravebex.android

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.bravebex.android.activity.NowPlayingActivity
import com.bravebex.android.activity.SeriesDetailActivity
import com.bravebex.android.activity.components.CurrentEpisodeFragment
import com.bravebex.android.mediaservice.MediaState.PAUSED
import com.bravebex.android.mediaservice.MediaState.PLAYING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NowPlayingActivityTest {
    @get:Rule val queue = EmptyQueue()

    /**
     * Collects every text in the single current-episode fragment's view, so checks can look for
     * titles and labels with contains.
     */
    private fun NowPlayingActivity.currentPage() =
        supportFragmentManager.fragments.filterIsInstance<CurrentEpisodeFragment>().single().requireView().all<TextView>().map { it.text.toString() }

    private fun NowPlayingActivity.queueRows() = window.decorView.all<ListView>().single().let { list ->
        idleUntil { list.childCount == list.adapter.count }
        // Each row holds two TextViews with the title first, so the even indices are the titles.
        list.all<TextView>().map { it.text.toString() }.filterIndexed { i, _ -> i % 2 == 0 }
    }

    private fun NowPlayingActivity.tapQueued(title: String, option: String) {
        val row = window.decorView.all<ListView>().single().all<TextView>().first { it.text == title }
        (row.parent.parent as View).performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val options = shadowOf(picker).items.map { it.toString() }
        // The option is chosen by its position in the dialog's item list.
        picker.listView.performItemClick(null, options.indexOf(option), 0)
        idleUntil { true }
    }

    @Test fun showsTheEpisodeAndTheQueueWhereQueuedEpisodesAreSkippedToRemovedAndReported() {
        val user = signUp()
        val series = openSeries("midnight-chimes")
        series.tapEpisode(0, "Play Episode")
        series.tapEpisode(1, "Queue Episode")
        series.tapEpisode(2, "Queue Episode")
        idleUntil { service.mediaState == PLAYING }
        // Episode 1 plays and 2 and 3 are queued from the series screen, so the queue list starts
        // with all three.
        val now = Robolectric.buildActivity(NowPlayingActivity::class.java, Intent().putExtra("Queue", true)).setup().get()
        assertTrue(now.currentPage().containsAll(listOf("Midnight Chimes 1", "Midnight Chimes", "Genres: Horror")))
        assertEquals(listOf("Midnight Chimes 1", "Midnight Chimes 2", "Midnight Chimes 3"), now.queueRows())

        now.tapQueued("Midnight Chimes 3", "Remove from Queue")
        assertEquals(listOf("Midnight Chimes 1", "Midnight Chimes 2"), now.queueRows())
        // Skipping to 2 drops 1, leaving 2 alone as the playing head.
        now.tapQueued("Midnight Chimes 2", "Skip to Episode")
        idleUntil { service.mediaState == PLAYING }
        assertEquals(listOf("Midnight Chimes 2"), now.queueRows())
        assertTrue(now.currentPage().contains("Midnight Chimes 2"))

        now.tapQueued("Midnight Chimes 2", "Report Problem with Episode")
        // Position 4 of the reasons list is picked, which the flag check below expects to be Poor
        // Quality; a notes dialog follows.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 4, 0)
        val notes = ShadowAlertDialog.getLatestAlertDialog()
        notes.window!!.decorView.all<EditText>().single().setText("crackles")
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Thanks for your report!" }
        // The report is stored on the server as a single flag under the lower-cased user name.
        val flag = synchronized(HostedApp.server) { HostedApp.server.accounts[user.lowercase()]!!.flags.single() }
        assertEquals(listOf("midnight-chimes", "episode-2", "Poor Quality", "crackles"), listOf(flag.series, flag.episode, flag.reason, flag.notes))
    }

    @Test fun shufflesThePausedQueueThenPlaysItsNewHeadAndOpensTheSeries() {
        signUp()
        val episodes = (1..8).map { episode("midnight-chimes", it) }
        service.playEpisodeNow(episodes[0])
        service.queueEpisodes(episodes.drop(1))
        idleUntil { service.mediaState == PLAYING }
        // The player is switched to Robolectric's emulated invalid-state behavior before the pause
        // and the shuffle.
        service.player.invalidStateBehavior = InvalidStateBehavior.EMULATE
        val now = Robolectric.buildActivity(NowPlayingActivity::class.java).setup().get()
        val play = now.controls[1]
        play.performClick()
        assertEquals(PAUSED, service.mediaState)

        shadowOf(now).clickMenuItem(R.id.menu_item_randomize_queue)
        val shuffled = service.titles
        // The shuffled order must differ from the queued one while holding the same eight titles.
        assertNotEquals(episodes.map { it.episode.title }, shuffled)
        assertEquals(episodes.map { it.episode.title }.toSet(), shuffled.toSet())
        play.performClick()
        idleUntil { service.mediaState == PLAYING }
        idleFor(1)
        // Starting playback after the shuffle must not reorder the queue again.
        assertEquals(shuffled, service.titles)

        shadowOf(now).clickMenuItem(R.id.menu_item_series_details)
        val details = shadowOf(now).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, details.component?.className)
        assertEquals("midnight-chimes" to "Midnight Chimes", details.getStringExtra("seriesId") to details.getStringExtra("seriesName"))
        // Series details starts the series screen for the playing episode's series and finishes
        // Now Playing.
        assertTrue(now.isFinishing)
    }

    @Test fun aRecreatedEpisodePageShowsTheEpisodeAndAPausedScreenStopsItsClock() {
        signUp()
        service.playEpisodeNow(episode("midnight-chimes", 1))
        idleUntil { service.mediaState == PLAYING }
        val screen = Robolectric.buildActivity(NowPlayingActivity::class.java).setup()
        val now = screen.get()
        val page = now.supportFragmentManager.fragments.filterIsInstance<CurrentEpisodeFragment>().single()
        // Detaching and reattaching the fragment rebuilds its view, which must show the episode
        // again.
        now.supportFragmentManager.beginTransaction().detach(page).commitNow()
        now.supportFragmentManager.beginTransaction().attach(page).commitNow()
        assertTrue(now.currentPage().contains("Midnight Chimes 1"))

        val bar = now.window.decorView.all<SeekBar>().single()
        idleFor(3)
        // Pausing the activity, not playback, freezes the seek bar: its progress stays put over 5
        // more seconds.
        screen.pause()
        val shown = bar.progress
        idleFor(5)
        assertEquals(shown, bar.progress)
    }
}
