package com.bravebex.android

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import com.bravebex.android.mediaservice.MediaPlayerService
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import com.dd.morphingbutton.MorphingButton
import io.paperdb.Paper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

val service: MediaPlayerService get() = AnansiApp.instance.mediaService!!

/** The shadow of the service's own MediaPlayer. */
val MediaPlayerService.player: ShadowMediaPlayer
    get() = shadowOf(MediaPlayerService::class.java.getDeclaredField("_player").apply { isAccessible = true }.get(this) as MediaPlayer)

/** Episode [n] of [series] as the server lists it; its stream URL is fetched and made playable for the shadow player. */
fun episode(series: String, n: Int): EpisodeInfo {
    val s = AnansiApp.container.anansi.api.getSeries(series).blockingFirst()
    return EpisodeInfo(s, s.episodeList!![n - 1]).also {
        var url: String? = null
        it.getUrl({ u -> url = u }, { e -> throw e })
        idleUntil { url != null }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(it.episode.length * 1000, 0))
    }
}

/** The cached stream URL of an episode made by [episode]. */
val EpisodeInfo.url: String get() = ArrayList<String>().also { l -> getUrl({ l += it }, {}) }.single()

/** The position (seconds) the server holds for [info] in [user]'s account. */
fun serverPosition(user: String, info: EpisodeInfo): Int? = synchronized(HostedApp.server) {
    HostedApp.server.accounts[user.lowercase()]!!.positions[info.series.slug]?.get(info.episode.slug)?.position
}

fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The player controls of the Now Playing screen: stop, play/pause, skip. */
val Activity.controls: List<MorphingButton> get() = findViewById<View>(android.R.id.content).all()

/** The Now Playing screen's -10 s and +30 s buttons. */
val Activity.skipButtons: List<ImageButton> get() = findViewById<View>(android.R.id.content).all()

val MediaPlayerService.titles get() = (0 until episodeCount).map { getEpisodeAtIndex(it).episode.title }

/** Paper's book outlives a test's app, so each test starts with an empty queue and leaves one behind. */
class EmptyQueue : ExternalResource() {
    public override fun before() = service.replaceQueue(emptyList(), false)
    override fun after() {
        before()
        idleUntil { Paper.book().read<List<Any>>("upnext")?.isEmpty() != false }
    }
}
