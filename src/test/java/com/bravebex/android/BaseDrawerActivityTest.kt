/*
 * Opens the navigation drawer on the Genres screen with a back press, checks its rows, then taps
 * each row to see which screen it starts. The two player rows stay disabled until an episode is
 * queued through the media service. Destroying the screen must unregister the drawer's adapter
 * from EventBus.
 */
package com.bravebex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.bravebex.android.activity.AccountActivity
import com.bravebex.android.activity.FavoriteSeriesActivity
import com.bravebex.android.activity.GenresActivity
import com.bravebex.android.activity.InProgressSeriesActivity
import com.bravebex.android.activity.MainSeriesActivity
import com.bravebex.android.activity.NewsActivity
import com.bravebex.android.activity.NowPlayingActivity
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BaseDrawerActivityTest {
    @Test fun drawerRowsOpenTheirScreensAndPlayerRowsNeedAnEpisode() {
        val user = signUp()
        val screen = Robolectric.buildActivity(GenresActivity::class.java).setup()
        val activity = screen.get()
        val list = activity.ui.list
        // Robolectric draws no frames by itself; drawing into an off-screen bitmap after each 50
        // ms step lets the drawer's slide animation run to its end. The h1000dp qualifier makes
        // the screen tall enough to lay out every row.
        val canvas = Canvas(Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888))
        fun frames() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); activity.window.decorView.draw(canvas) }
        activity.onBackPressed()
        frames()
        assertTrue(activity.ui.drawer.isDrawerOpen(list))
        idleUntil { list.childCount == 8 }
        assertEquals(listOf("Logged in as $user", "My Account", "All Series", "Genres", "Favorites", "In Progress", "Now Playing", "Episode Queue", "Bravebex News"),
            list.all<TextView>().map { it.text.toString() })
        // A row counts as enabled only when the adapter allows it and its first text is fully
        // opaque, so a disabled row must be both unclickable and dimmed.
        fun enabled() = (0..7).filter { list.adapter.isEnabled(it) && list.getChildAt(it).all<TextView>()[0].alpha == 1f }
        // Rows 5 and 6, Now Playing and Episode Queue, start disabled because nothing is queued.
        assertEquals(listOf(0, 1, 2, 3, 4, 7), enabled())

        val series = AnansiApp.container.anansi.api.getSeries("the-shadow-hour").blockingFirst()
        // Queuing any episode enables all eight rows.
        AnansiApp.instance.mediaService!!.queueEpisodes(listOf(EpisodeInfo(series, series.episodeList!![0])))
        idleUntil { enabled() == (0..7).toList() }

        val screens = listOf(AccountActivity::class, MainSeriesActivity::class, GenresActivity::class, FavoriteSeriesActivity::class,
            InProgressSeriesActivity::class, NowPlayingActivity::class, NowPlayingActivity::class, NewsActivity::class)
        // Row i must start screens[i].
        for (i in 0..7) {
            list.performItemClick(list.getChildAt(i), i, i.toLong())
            frames()
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(screens[i].java.name, next.component?.className)
            // Both player rows open Now Playing; only row 6, Episode Queue, sets the Queue extra.
            assertEquals(i == 6, next.getBooleanExtra("Queue", false))
        }
        // After the taps the drawer is closed, and destroying the screen must unregister its list
        // adapter from EventBus.
        assertFalse(activity.ui.drawer.isDrawerOpen(list))
        screen.destroy()
        assertFalse(EventBus.getDefault().isRegistered(list.adapter))
    }
}
