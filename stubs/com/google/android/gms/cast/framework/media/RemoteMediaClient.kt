// Stands in for Play services' RemoteMediaClient (com.google.android.gms.cast.framework.media) together
// with the stand-in cast device's receiver behind it: it keeps the loaded media, tracks the position
// with the clock while playing, goes idle (IDLE_REASON_FINISHED) at the end of the media and reports
// every change to the registered listeners. Requests are answered on the main thread.
package com.google.android.gms.cast.framework.media

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.common.api.PendingResult

class RemoteMediaClient internal constructor() {

    interface Listener {
        fun onStatusUpdated()
        fun onMetadataUpdated()
        fun onQueueStatusUpdated()
        fun onPreloadStatusUpdated()
        fun onSendingRemoteMediaRequest()
        fun onAdBreakStatusUpdated()
    }

    interface ProgressListener {
        fun onProgressUpdated(progressMs: Long, durationMs: Long)
    }

    class MediaChannelResult(val isSuccess: Boolean)

    private val requests = Handler(Looper.getMainLooper())
    private val timers = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Listener>()
    private val progressListeners = mutableMapOf<ProgressListener, Long>()

    var mediaInfo: MediaInfo? = null
        private set
    var playerState = MediaStatus.PLAYER_STATE_IDLE
        private set
    var idleReason = MediaStatus.IDLE_REASON_NONE
        private set

    // The position at the clock time `since`; while playing it advances with the clock.
    private var position = 0L
    private var since = 0L

    val isPlaying: Boolean get() = playerState == MediaStatus.PLAYER_STATE_PLAYING
    val isPaused: Boolean get() = playerState == MediaStatus.PLAYER_STATE_PAUSED
    val isBuffering: Boolean get() = playerState == MediaStatus.PLAYER_STATE_BUFFERING
    val streamDuration: Long get() = mediaInfo?.streamDuration ?: 0L

    val approximateStreamPosition: Long
        get() = if (!isPlaying) position
        else (position + SystemClock.elapsedRealtime() - since).let { if (streamDuration > 0) minOf(it, streamDuration) else it }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    fun addProgressListener(listener: ProgressListener, periodMs: Long) {
        progressListeners[listener] = periodMs
        scheduleTimers()
    }

    fun removeProgressListener(listener: ProgressListener) {
        progressListeners -= listener
        scheduleTimers()
    }

    fun load(info: MediaInfo, options: MediaLoadOptions) = request({ true }) {
        mediaInfo = info
        listeners.toList().forEach { it.onMetadataUpdated() }
        settle(options.playPosition, if (options.autoplay) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_PAUSED)
    }

    fun play() = request({ isPaused }) { settle(state = MediaStatus.PLAYER_STATE_PLAYING) }

    fun pause() = request({ isPlaying || isBuffering }) { settle(state = MediaStatus.PLAYER_STATE_PAUSED) }

    fun seek(positionMs: Long) = request({ isPlaying || isPaused }) { settle(position = positionMs) }

    /** Stopping unloads the media from the device. */
    fun stop() = request({ mediaInfo != null }) {
        mediaInfo = null
        listeners.toList().forEach { it.onMetadataUpdated() }
        settle(0, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED)
    }

    // The device takes the request now and answers it (and applies it if it can) on the next turn of
    // the main looper, as a remote device would.
    private fun request(applicable: () -> Boolean, apply: () -> Unit): PendingResult<MediaChannelResult> {
        listeners.toList().forEach { it.onSendingRemoteMediaRequest() }
        val result = PendingResult<MediaChannelResult>()
        requests.post {
            val ok = applicable()
            if (ok) apply()
            result.setResult(MediaChannelResult(ok))
        }
        return result
    }

    private fun settle(
        position: Long = approximateStreamPosition,
        state: Int = playerState,
        reason: Int = MediaStatus.IDLE_REASON_NONE
    ) {
        this.position = if (streamDuration > 0) position.coerceIn(0, streamDuration) else maxOf(position, 0)
        since = SystemClock.elapsedRealtime()
        playerState = state
        idleReason = reason
        scheduleTimers()
        listeners.toList().forEach { it.onStatusUpdated() }
    }

    // While playing: the end of the media, and the progress reports every listener's period.
    private fun scheduleTimers() {
        timers.removeCallbacksAndMessages(null)
        if (!isPlaying) return
        if (streamDuration > 0) {
            timers.postDelayed({
                settle(streamDuration, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED)
            }, streamDuration - approximateStreamPosition)
        }
        for ((listener, period) in progressListeners) {
            timers.postDelayed(object : Runnable {
                override fun run() {
                    listener.onProgressUpdated(approximateStreamPosition, streamDuration)
                    timers.postDelayed(this, period)
                }
            }, period)
        }
    }
}
