/*
 * Tests casting. An episode playing on the phone is handed to a cast device with its position and
 * queue. After that the controls act on the device, the device's progress reaches the server, and
 * the end of an episode moves the queue on. Ending the session returns play to the phone at the
 * next episode. A second test has another app load media on the device, and the app must drop its
 * queue and keep the last position.
 */
package com.bravebex.android

import androidx.appcompat.app.AlertDialog
import com.bravebex.android.activity.NowPlayingActivity
import com.bravebex.android.mediaservice.MediaState.PAUSED
import com.bravebex.android.mediaservice.MediaState.PLAYING
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED
import org.robolectric.shadows.util.DataSource
import pl.droidsonroids.casty.Casty

@RunWith(RobolectricTestRunner::class)
class CastSessionHandlerTest {
    @get:Rule val queue = EmptyQueue()

    /** Plays [ep1] with [ep2] queued for 40 s, then picks the device from Now Playing's cast item; returns the screen and the device's player. */
    private fun playThenCast(ep1: EpisodeInfo, ep2: EpisodeInfo): Pair<NowPlayingActivity, RemoteMediaClient> {
        // Plays ep1 on the phone with ep2 queued, and runs for 40 s before casting.
        service.playEpisodeNow(ep1)
        service.queueEpisode(ep2)
        idleUntil { service.mediaState == PLAYING }
        idleFor(40)
        val now = Robolectric.buildActivity(NowPlayingActivity::class.java).setup().get()
        // Taps the cast item that Casty adds to the toolbar, then picks the first device in its
        // chooser dialog.
        now.toolbar.menu.performIdentifierAction(Casty.MENU_ITEM_ID, 0)
        idleUntil { true }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val device = CastContext.getSharedInstance(AnansiApp.instance).sessionManager.currentCastSession!!.remoteMediaClient!!
        // The handover is complete only when the device and the phone's state both report playing.
        idleUntil { device.isPlaying && service.mediaState == PLAYING }
        return now to device
    }

    @Test fun castsTheQueueThroughTheDeviceAndReturnsToLocalPlay() {
        val user = signUp()
        val (ep1, ep2) = (1..2).map { episode("midnight-chimes", it) }
        val (now, device) = playThenCast(ep1, ep2)
        val sessions = CastContext.getSharedInstance(AnansiApp.instance).sessionManager
        // The device gets the same URL, the episode slug in its custom data and the 40 s reached
        // on the phone. The phone's player is left paused, not stopped.
        assertEquals(ep1.url, device.mediaInfo!!.contentId)
        assertEquals("episode-1", device.mediaInfo!!.customData!!.getString("episode"))
        assertEquals(40L, device.approximateStreamPosition / 1000)
        assertEquals(PAUSED.name, service.player.state.name)

        // The play button toggles pause on the device, and the phone's state follows.
        val (_, play, _) = now.controls
        play.performClick()
        idleUntil { device.isPaused && service.mediaState == PAUSED }
        play.performClick()
        idleUntil { device.isPlaying }
        // The second skip button moves 30 s forward: 40 becomes 70.
        now.skipButtons[1].performClick()
        idleUntil { device.isPlaying && service.mediaState == PLAYING }
        assertEquals(70L, device.approximateStreamPosition / 1000)
        idleFor(120)
        // 70 + 120 = 190 s, which the server must then hold for ep1.
        idleUntil { serverPosition(user, ep1) == 190 }

        // Running to the end of ep1: the device loads episode 2, the server records ep1's full
        // length, and only ep2 remains in the queue.
        idleFor(ep1.episode.length - 190L)
        idleUntil { device.mediaInfo?.customData?.getString("episode") == "episode-2" && device.isPlaying }
        assertEquals(ep2.url, device.mediaInfo!!.contentId)
        assertEquals(ep1.episode.length, serverPosition(user, ep1))
        assertEquals(listOf("Midnight Chimes 2"), service.titles)

        idleFor(30)
        // Ending the session with true clears the device's media. The app is left paused, and play
        // resumes on the phone's player at ep2's URL.
        sessions.endCurrentSession(true)
        idleUntil { device.mediaInfo == null }
        assertEquals(PAUSED, service.mediaState)
        play.performClick()
        idleUntil { service.mediaState == PLAYING }
        assertEquals(STARTED, service.player.state)
        assertEquals(DataSource.toDataSource(ep2.url), service.player.dataSource)
        assertNull(sessions.currentCastSession)
    }

    @Test fun mediaThatAnotherAppLoadsWithoutASenderTakesOverTheDevice() {
        val user = signUp()
        val (ep1, ep2) = (1..2).map { episode("midnight-chimes", it) }
        val (_, device) = playThenCast(ep1, ep2)
        // After the handover at 40 s, another 90 s brings the device to 130 s.
        idleFor(90)
        device.load(MediaInfo.Builder("http://radio.example/live.mp3").setCustomData(JSONObject(mapOf("station" to "7"))).build(),
            MediaLoadOptions.Builder().setAutoplay(true).build())
        // Media loaded by another app empties the queue, while the state stays PLAYING because the
        // device goes on playing. ep1 keeps its last position, 130 s.
        idleUntil { service.episodeCount == 0 }
        assertEquals(PLAYING, service.mediaState)
        assertEquals(130, serverPosition(user, ep1))
    }
}
