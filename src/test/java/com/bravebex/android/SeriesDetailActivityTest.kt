/*
 * Exercises the series screen for "the-shadow-hour": details and search filtering, the series menu
 * (queue, reset, play), the per-episode menu, and problem reports. Before each test a fresh user
 * has episode 1 saved at its full length and episode 2 at half, so rows 0 to 2 show played, 50%
 * and no icon. The h1000dp height gives the list room to lay out more than three rows, which the
 * tests tap by index.
 */
package com.bravebex.android

import android.content.DialogInterface
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import com.bravebex.android.activity.SeriesDetailActivity
import com.bravebex.android.mediaservice.MediaState
import com.bravebex.android.model.AnansiApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SeriesDetailActivityTest {
    /**
     * Taken from the server's catalogue, so lengths and years match what the app receives.
     */
    private val series = HostedApp.server.series.first { it.slug == "the-shadow-hour" }
    private fun len(n: Int) = series.episodes[n - 1].length
    private lateinit var user: String
    private lateinit var activity: SeriesDetailActivity
    private val service get() = AnansiApp.instance.mediaService!!
    private val list get() = activity.episodeRows
    private fun row(i: Int) = list.getChildAt(i)
    /**
     * The resource id of the first image in row i, or null when it has no drawable.
     */
    private fun icon(i: Int) = row(i).all<ImageView>().first().drawable?.let { shadowOf(it).createdFromResId }
    /**
     * The position the server holds for episode-n of this series, or null.
     */
    private fun saved(n: Int) = account(user).positions[series.slug]?.get("episode-$n")?.position

    @Before fun open() {
        user = signUp()
        savePosition(series.slug, "episode-1", len(1))
        savePosition(series.slug, "episode-2", len(2) / 2)
        activity = openSeries(series.slug)
        // Rows 0 to 3 must be laid out, since tests tap row 3.
        idleUntil { list.childCount > 3 }
    }

    @Test fun showsDetailsProgressAndFilter() {
        // findViewsWithText matches text case-insensitively as a substring, so each hit must also
        // be shown and equal the whole text.
        for (text in listOf("The Shadow Hour", "Horror, Mystery", "${series.maxYear}", "12 Episodes:"))
            assertTrue(text, activity.viewsWithText(text).any { it.isShown && (it as TextView).text.toString() == text })
        activity.tapMenu(R.id.menu_item_details)
        assertEquals(series.description, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(listOf(R.drawable.icon_played, R.drawable.icon_progress_50, null), (0..2).map { icon(it) })

        (activity.menuItem(R.id.menu_item_search)!!.actionView as SearchView).setQuery("hour 1", false)
        idleUntil { list.childCount == 4 }
        assertEquals(listOf("The Shadow Hour 1", "The Shadow Hour 10", "The Shadow Hour 11", "The Shadow Hour 12"),
            (0..3).map { row(it).all<TextView>().first().text.toString() })
    }

    @Test fun queuesPlaysAndResetsTheSeries() {
        // "Resume Series" is expected because saved positions exist.
        assertEquals("Resume Series", activity.menuItem(R.id.menu_item_play_series)!!.title)
        activity.tapMenu(R.id.menu_item_queue_series)
        // Eleven are queued: the finished episode 1 is left out, and playback starts at the
        // half-played episode 2.
        assertEquals(11, service.episodeCount)
        assertEquals("episode-2", service.currentEpisode!!.episode.slug)
        assertEquals("11 episodes added to queue.", ShadowToast.getTextOfLatestToast())

        assertTrue(activity.menuItem(R.id.menu_item_reset_series)!!.isVisible)
        activity.tapMenu(R.id.menu_item_reset_series)
        // Waits for both the server's positions to go and the first row's icon to clear.
        idleUntil { account(user).positions[series.slug] == null && icon(0) == null }
        assertEquals("Play Series", activity.menuItem(R.id.menu_item_play_series)!!.title)
        assertFalse(activity.menuItem(R.id.menu_item_reset_series)!!.isVisible)

        activity.tapMenu(R.id.menu_item_play_series)
        // With no progress left, all twelve episodes are queued.
        assertEquals(12, service.episodeCount)
        idleUntil { service.mediaState == MediaState.PLAYING }
        assertEquals("episode-1", service.currentEpisode!!.episode.slug)
        assertEquals(R.drawable.icon_play_small, icon(0))
    }

    @Test fun episodeMenuPlaysQueuesAndMarks() {
        row(1).performClick()
        // The options expected for the half-played episode 2.
        assertEquals(listOf("Resume Episode", "Queue Episode", "Reset Progress", "Mark as Played", "Report Problem with Episode"),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        pick("Mark as Played")
        // Marking as played saves the full length on the server.
        idleUntil { saved(2) == len(2) && icon(1) == R.drawable.icon_played }
        row(1).performClick()
        pick("Reset Progress")
        // Resetting saves 0 rather than removing the position.
        idleUntil { saved(2) == 0 && icon(1) == null }

        // Rows 2 and 3 are episodes 3 and 4; queuing both and removing episode 4 should leave only
        // episode 3.
        row(2).performClick()
        pick("Queue Episode")
        row(3).performClick()
        pick("Queue Episode")
        row(3).performClick()
        pick("Remove from Queue")
        assertEquals(listOf("episode-3"), (0 until service.episodeCount).map { service.getEpisodeAtIndex(it).episode.slug })

        row(1).performClick()
        // With its position now 0, episode 2 offers "Play Episode" instead of "Resume Episode".
        pick("Play Episode")
        idleUntil { service.mediaState == MediaState.PLAYING }
        assertEquals("episode-2", service.currentEpisode!!.episode.slug)
        row(1).performClick()
        // The episode now playing offers only these two options.
        assertEquals(listOf("Remove from Queue", "Report Problem with Episode"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
    }

    @Test fun reportsAProblemWithAnEpisode() {
        row(3).performClick()
        pick("Report Problem with Episode")
        // Choosing a reason opens a second dialog for notes.
        pick("Poor Quality")
        val notes = ShadowAlertDialog.getLatestAlertDialog()
        notes.window!!.decorView.all<EditText>().first().setText("Hiss all through")
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Thanks for your report!" }
        // Row 3 is episode 4; the report is checked on the server account.
        account(user).flags.single().let {
            assertEquals(listOf("the-shadow-hour", "episode-4", "Poor Quality", "Hiss all through"), listOf(it.series, it.episode, it.reason, it.notes))
        }
    }
}
