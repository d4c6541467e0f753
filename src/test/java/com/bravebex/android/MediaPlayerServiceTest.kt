/*
 * Exercises the media service both through its own calls and through the Now Playing and series
 * screens. It checks playback state, the queue, positions saved on the test server and the queue
 * kept under Paper's "upnext" key. Streams are played by the hosted media player, whose duration
 * is the stream's size over the MP3 bitrate in its first header; so the first Midnight Chimes
 * episode lasts 1687 seconds. Each test runs under the EmptyQueue rule.
 */
package com.bravebex.android

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.widget.SeekBar
import com.bravebex.android.activity.AccountActivity
import com.bravebex.android.activity.NowPlayingActivity
import com.bravebex.android.anansisdk.model.EpisodeUrlResponse
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.mediaservice.MediaPlayerService
import com.bravebex.android.mediaservice.MediaState.PAUSED
import com.bravebex.android.mediaservice.MediaState.PLAYING
import com.bravebex.android.mediaservice.MediaState.STOPPED
import com.bravebex.android.model.AnansiApp
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MediaPlayerServiceTest {
    @get:Rule val queue = EmptyQueue()

    @Test fun playsASeriesFromItsScreenPausesResumesSeeksAndMovesOnSavingPositionsOnTheServer() {
        val user = signUp()
        openSeries("midnight-chimes").tapMenu(R.id.menu_item_play_series)
        idleUntil { service.mediaState == PLAYING }
        val ep1 = service.currentEpisode!!
        assertEquals(listOf("Midnight Chimes 1", "Midnight Chimes 2"), service.titles.take(2))
        assertEquals(STARTED, service.player.state)
        idleUntil(20_000) { shadowOf(service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE) == "Midnight Chimes 1" }
        assertEquals(listOf("Pause", "Next"), shadowOf(service).lastForegroundNotification.actions.map { it.title })

        val now = Robolectric.buildActivity(NowPlayingActivity::class.java).setup().get()
        // 28:07 is 28 × 60 + 7 = 1687 seconds, the episode's full length used at the end of this
        // test.
        assertTrue(now.viewsWithText("28:07").single().isShown)
        val (_, play, _) = now.controls
        val (rev, fwd) = now.skipButtons
        idleFor(60)
        play.performClick()
        assertEquals(PAUSED, service.mediaState)
        // Pausing after 60 idle seconds stores 60 as the position on the server.
        idleUntil { serverPosition(user, ep1) == 60 }
        play.performClick()
        assertEquals(PLAYING, service.mediaState)
        fwd.performClick()
        // Forward moves 30 seconds (60 to 90) and rewind moves 10 (90 to 80). The player's raw
        // position is in milliseconds, hence 80_000.
        idleUntil { service.mediaState == PLAYING && serverPosition(user, ep1) == 90 }
        rev.performClick()
        idleUntil { service.mediaState == PLAYING && serverPosition(user, ep1) == 80 }
        assertEquals(80_000, service.player.currentPositionRaw)
        val bar = now.window.decorView.all<SeekBar>().single()
        // The seek goes through the same start, set-progress and stop sequence a drag would.
        // Progress 300 means 300 seconds, or 300_000 ms.
        now.onStartTrackingTouch(bar)
        bar.progress = 300
        now.onStopTrackingTouch(bar)
        idleUntil { service.mediaState == PLAYING && serverPosition(user, ep1) == 300 }
        assertEquals(300_000, service.player.currentPositionRaw)
        // Idling the remaining 1687 − 300 = 1387 seconds runs the episode out. The service then
        // moves on to episode 2, and the full 1687 is recorded as ep1's position.
        idleFor(1687L - 300)
        idleUntil { service.mediaState == PLAYING && service.titles.first() == "Midnight Chimes 2" }
        assertEquals(1687, serverPosition(user, ep1))
    }

    @Test fun aStreamTheServerRefusesShowsThePlaybackErrorAndMovesOn() {
        val user = signUp()
        val (ep1, ep2) = (1..2).map { episode("midnight-chimes", it) }
        // The altered key is expected to be refused by the server. Any answer but 200 makes the
        // hosted player report an I/O error while the stream prepares.
        val badKey = ep1.url.replace("key=", "key=0")
        // The URL sits in the private _url field as an EpisodeUrlResponse, so a copy carrying the
        // altered URL is put there by reflection.
        EpisodeInfo::class.java.getDeclaredField("_url").apply { isAccessible = true }
            .let { it.set(ep1, (it.get(ep1) as EpisodeUrlResponse).copy(url = badKey)) }
        service.playEpisodeNow(ep1)
        service.queueEpisode(ep2)
        idleUntil { service.mediaState == PLAYING && service.currentEpisode == ep2 }
        assertTrue(ShadowToast.showedToast("There was an error during playback."))
        // The failed episode ends up saved at its full length, as if it had been played through.
        idleUntil { serverPosition(user, ep1) == ep1.episode.length }
    }

    @Test fun skipsToNextKeepsTheQueueAcrossRestartsAndStopsClearingIt() {
        val user = signUp()
        val (ep1, ep2, ep3) = (1..3).map { episode("midnight-chimes", it) }
        service.playEpisodeNow(ep1)
        service.queueEpisodes(listOf(ep2, ep3))
        idleUntil { service.mediaState == PLAYING }
        val now = Robolectric.buildActivity(NowPlayingActivity::class.java).setup().get()
        val (stop, play, skip) = now.controls
        idleFor(45)
        skip.performClick()
        idleUntil { service.mediaState == PLAYING && service.currentEpisode == ep2 }
        // Skipping after 45 seconds saves 45 for the skipped episode.
        idleUntil { serverPosition(user, ep1) == 45 }
        idleFor(50)
        play.performClick()
        // Pausing writes the queue to Paper, and the head's saved position must reach 50 after 50
        // seconds of play.
        idleUntil { (Paper.book().read<List<MediaPlayerService.SavedEpisodeInfo>>("upnext")?.firstOrNull()?.episode?.position) == 50 }
        // A second service instance built from scratch must restore the titles and the position
        // from that saved queue.
        val restarted = Robolectric.buildService(MediaPlayerService::class.java).create().get()
        assertEquals(listOf("Midnight Chimes 2", "Midnight Chimes 3"), restarted.titles)
        assertEquals(50, restarted.currentEpisode!!.episode.position)

        stop.performClick()
        // Stopping asks for confirmation first, and the positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { service.mediaState == STOPPED }
        assertEquals(0, service.episodeCount)
        idleUntil { Paper.book().read<List<MediaPlayerService.SavedEpisodeInfo>>("upnext")?.isEmpty() == true }
        // A fresh service created after the stop restores nothing.
        assertEquals(0, Robolectric.buildService(MediaPlayerService::class.java).create().get().episodeCount)
    }

    @Test fun audioFocusLossAndBecomingNoisyPause() {
        signUp()
        service.playEpisodeNow(episode("midnight-chimes", 1))
        idleUntil { service.mediaState == PLAYING }
        val audio = shadowOf(AnansiApp.instance.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val focus = audio.lastAudioFocusRequest.listener
        // A transient loss pauses playback and a regain resumes it. The noisy broadcast also
        // pauses, but after it only the explicit toggle resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(PAUSED, service.mediaState)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PLAYING, service.mediaState)
        AnansiApp.instance.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idleUntil { service.mediaState == PAUSED }
        service.togglePause()
        assertEquals(PLAYING, service.mediaState)
        // A permanent loss pauses playback and abandons focus with the same listener, and a later
        // gain leaves playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(PAUSED, service.mediaState)
        assertEquals(focus, audio.lastAbandonedAudioFocusListener)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PAUSED, service.mediaState)
    }

    @Test fun expiredTrialOpensAccountWithTheSubscriptionDialog() {
        val user = signUp()
        // Moves the trial start back 15 days (15 × 86_400_000 ms), so the account's trial has run
        // out.
        synchronized(HostedApp.server) { HostedApp.server.accounts[user.lowercase()]!!.trialStart = Date(System.currentTimeMillis() - 15 * 86_400_000L) }
        val s = AnansiApp.container.anansi.api.getSeries("midnight-chimes").blockingFirst()
        service.playEpisodeNow(EpisodeInfo(s, s.episodeList!![0]))
        var started: Intent? = null
        // Instead of playing, the service starts AccountActivity and leaves its queue empty.
        idleUntil { shadowOf(AnansiApp.instance).nextStartedActivity?.also { started = it } != null }
        assertEquals(AccountActivity::class.java.name, started!!.component?.className)
        assertEquals(0, service.episodeCount)
        Robolectric.buildActivity(AccountActivity::class.java, started).setup()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Subscription Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun queueRules() {
        signUp()
        val (a, b, c, d) = (1..4).map { episode("midnight-chimes", it) }
        assertTrue(service.queueEpisode(a))
        service.queueEpisodes(listOf(b, c))
        // A new EpisodeInfo for episode 1 is refused as a duplicate of a, so queue membership goes
        // by episode rather than by object, and a toast explains the refusal.
        assertEquals(false, service.queueEpisode(episode("midnight-chimes", 1)))
        assertEquals("That episode is already in the queue.", ShadowToast.getTextOfLatestToast())
        // Playing an already queued episode now moves it to the head rather than adding a copy,
        // giving c, a, b. A new episode goes in front, giving d, c, a, b.
        service.playEpisodeNow(c)
        assertEquals(listOf(c, a, b), (0..2).map { service.getEpisodeAtIndex(it) })
        service.playEpisodeNow(d)
        assertEquals(listOf(d, c, a, b), (0..3).map { service.getEpisodeAtIndex(it) })
        // Skipping to a drops everything before it. Doing it again while a is already the head
        // changes nothing.
        service.skipToEpisode(a)
        assertEquals(listOf(a, b), (0..1).map { service.getEpisodeAtIndex(it) })
        service.skipToEpisode(a)
        service.queueEpisode(c)
        assertEquals(3, service.episodeCount)
        service.dequeueEpisode(b)
        assertEquals(listOf(a, c), (0..1).map { service.getEpisodeAtIndex(it) })
        idleUntil { service.mediaState == PLAYING }
        // Dequeuing the playing head moves playback on to the next episode, which must be playing
        // with the player started.
        service.dequeueEpisode(a)
        assertEquals(listOf("Midnight Chimes 3"), service.titles)
        idleUntil { service.mediaState == PLAYING }
        assertEquals(STARTED, service.player.state)
    }
}
