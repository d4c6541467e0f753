package com.bravebex.android

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import com.bravebex.android.activity.SeriesDetailActivity
import com.bravebex.android.mediaservice.MediaPlayerService
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import com.dd.morphingbutton.MorphingButton
import io.paperdb.Paper
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

val service: MediaPlayerService get() = AnansiApp.instance.mediaService!!

/** The shadow of the service's own MediaPlayer. */
val MediaPlayerService.player: ShadowMediaPlayer
    get() = shadowOf(MediaPlayerService::class.java.getDeclaredField("_player").apply { isAccessible = true }.get(this) as MediaPlayer)

/** Episode [n] of [series] as the server lists it. */
fun episode(series: String, n: Int): EpisodeInfo {
    val s = AnansiApp.container.anansi.api.getSeries(series).blockingFirst()
    return EpisodeInfo(s, s.episodeList!![n - 1])
}

/** The episode's stream URL, as the app gets it (cached once fetched). */
val EpisodeInfo.url: String get() {
    var url: String? = null
    getUrl({ url = it }, { throw it })
    idleUntil { url != null }
    return url!!
}

/** Opens the series screen of [slug] with the intent its tile sends, once its episodes are listed. */
fun openSeries(slug: String): SeriesDetailActivity {
    val intent = Intent(AnansiApp.instance, SeriesDetailActivity::class.java).putExtra("seriesId", slug)
        .putExtra("seriesName", HostedApp.server.series.first { it.slug == slug }.title)
    return Robolectric.buildActivity(SeriesDetailActivity::class.java, intent).setup().get().also { a -> idleUntil { a.episodeRows.childCount > 0 } }
}

val SeriesDetailActivity.episodeRows: ListView get() = window.decorView.all<ListView>().first()

/** Scrolls to the series screen's episode row [i], taps it and picks [option] from its menu. */
fun SeriesDetailActivity.tapEpisode(i: Int, option: String) {
    episodeRows.setSelection(i)
    idleUntil { i in episodeRows.firstVisiblePosition..episodeRows.lastVisiblePosition }
    episodeRows.getChildAt(i - episodeRows.firstVisiblePosition).performClick()
    pick(option)
}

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
