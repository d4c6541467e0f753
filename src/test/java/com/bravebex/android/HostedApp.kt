package com.bravebex.android

import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer.MEDIA_ERROR_IO
import android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN
import android.os.Handler
import apiserver.ApiServer
import com.android.vending.billing.PlayStoreBillingStandIn
import com.bravebex.android.mediaservice.MediaPlayerService
import com.bravebex.android.model.AnansiApp
import com.squareup.picasso.PicassoProvider
import io.paperdb.Paper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State.PREPARING
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL

/**
 * The host's part, which Android does for the app on a device: the API server replacement on localhost
 * with the app's base-URL setting pointed at it, the device's media player, the answers to the app's
 * bindService calls (the media service, the billing service) and Picasso's provider. Robolectric's
 * bindService answers with the binder registered when it is called, and AnansiApp binds in onCreate, so
 * this is done just before that.
 * robolectric.properties names this class as the application; everything else comes from the manifest.
 */
class HostedApp : AnansiApp() {
    override fun onCreate() {
        System.setProperty("anansi.baseUrl", server.url)
        // The device's media player: it opens the stream URL it is given and plays what the server serves, as long as
        // the stream's size lasts at the bitrate in its first frame's header; a stream the server refuses fails to prepare.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val http = URL(DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String).openConnection() as HttpURLConnection
            try {
                if (http.responseCode == 200) ShadowMediaPlayer.MediaInfo((http.contentLengthLong * 8 / MP3_KBPS[http.inputStream.readNBytes(4)[2].toInt() shr 4 and 15]).toInt(), 0)
                else ShadowMediaPlayer.MediaInfo(0, -1).also {
                    Handler(mainLooper).post { players.filter { it.dataSource == source && it.state == PREPARING }.forEach { it.invokeErrorListener(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO) } }
                }
            } finally {
                http.disconnect()
            }
        }
        val service = Robolectric.buildService(MediaPlayerService::class.java)
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, MediaPlayerService::class.java), service.get().onBind(Intent()))
        bindBilling(PlayStoreBillingStandIn())
        // Each test is a fresh install, but Paper keeps its book across Robolectric's apps: empty it.
        Paper.init(this)
        Paper.book().destroy()
        super.onCreate()
        service.create()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Where Checkout looks for the Play Store's billing service. */
    fun bindBilling(billing: PlayStoreBillingStandIn) = shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
        PlayStoreBillingStandIn.bindIntent(), ComponentName(PlayStoreBillingStandIn.PACKAGE, PlayStoreBillingStandIn::class.java.name), billing)

    companion object {
        /** MPEG-1 Layer III bitrates (kbps) by the header's bitrate index. */
        private val MP3_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val server: ApiServer by lazy { ApiServer().apply { start() } }
    }
}
