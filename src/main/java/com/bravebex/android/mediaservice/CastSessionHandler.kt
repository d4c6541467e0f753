/*
 * Connects a Google Cast session to the app's media service. Session callbacks attach and detach a
 * RemoteMediaClient. Status and progress callbacks turn the receiver's state into saved positions,
 * next-track requests and UI refreshes through the three constructor callbacks, while the public
 * methods forward play, seek, pause and stop to the receiver. Every load tags its custom data with
 * this handler's sender id and the episode and series slugs, and most checks compare that sender
 * id to tell this sender's media from another sender's. The _loading and _sending flags are set
 * before a load or hand-off and cleared in its result callback, and they gate both the reported
 * state and the reaction to metadata changes.
 */
package com.bravebex.android.mediaservice

import android.net.Uri
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.bravebex.android.activity.NowPlayingActivity
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import org.json.JSONObject
import java.util.UUID

/**
 * Keys of the JSON custom data written in playEpisode and read back by every ownership check
 * below.
 */
const val KEY_SENDER = "sender"
const val KEY_EPISODE = "episode"
const val KEY_SERIES = "series"

class CastSessionHandler(
    private val _notifyUi: () -> Unit,
    private val _savePosition: (Int) -> Unit,
    private val _nextTrack: () -> Unit
) : SessionManagerListener<CastSession>, RemoteMediaClient.Listener, RemoteMediaClient.ProgressListener {

    companion object {
        /**
         * Built anew on each read; both the cast notification and the expanded controller open
         * NowPlayingActivity, and the notification uses the platform play and pause icons.
         */
        val castOptions: CastOptions
            get() {
                val notificationOptions = NotificationOptions.Builder()
                    .setActions(null, null)
                    .setPlayDrawableResId(android.R.drawable.ic_media_play)
                    .setPauseDrawableResId(android.R.drawable.ic_media_pause)
                    .setTargetActivityClassName(NowPlayingActivity::class.qualifiedName)
                    .build()

                val mediaOptions = CastMediaOptions.Builder()
                    .setNotificationOptions(notificationOptions)
                    .setExpandedControllerActivityClassName(NowPlayingActivity::class.qualifiedName)
                    .build()

                return CastOptions.Builder()
                    .setReceiverApplicationId("CC1AD845")
                    .setCastMediaOptions(mediaOptions).build()
            }
    }

    // Identifies this sender in the custom data of the media it loads
    private val _me = UUID.randomUUID().toString()
    /**
     * Non-null only between onConnected and onDisconnected; isCasting reads this field alone.
     */
    private var _session: CastSession? = null
    /**
     * Set and cleared together with _session; every receiver command below is skipped while it is
     * null.
     */
    private var _player: RemoteMediaClient? = null
    /**
     * Last known position in seconds, -1 until a progress update, playEpisode or seek sets it.
     */
    private var _lastPosition = -1
    /**
     * Set while a load, hand-off or auto-advance is pending; makes mediaState read LOADING and
     * blocks a second auto-advance in onStatusUpdated.
     */
    private var _loading = false
    /**
     * Set while this sender's own load is in flight, so the metadata change that load causes is
     * not taken as another sender taking over.
     */
    private var _sending = false
    /**
     * Episode last sent with playEpisode; its length marks the end for seek and the finished
     * position for auto-advance.
     */
    private var _episode: EpisodeInfo? = null

    fun isCasting(): Boolean =
        _session != null

    // True when the loaded media was sent by another sender
    val isPassiveClient: Boolean
        get() =
            _player?.mediaInfo?.customData?.opt(KEY_SENDER)?.let {
                // False when there is no player, no media, no custom data or no sender key; true
                // only when a sender id is present and differs.
                _me != it
            } ?: false

    /**
     * Media from another sender reads STOPPED, so this device shows no playback for it; otherwise
     * loading or buffering outranks paused, which outranks playing, and no player at all reads
     * STOPPED.
     */
    val mediaState: MediaState
        get() =
            if (_player?.mediaInfo?.customData?.opt(KEY_SENDER)?.let { _me != it } == true) MediaState.STOPPED
            else if (_loading || _player?.isBuffering == true) MediaState.LOADING
            else if (_player?.isPaused == true) MediaState.PAUSED
            else if (_player?.isPlaying == true) MediaState.PLAYING
            else MediaState.STOPPED

    override fun onSessionEnding(session: CastSession) {
    }

    override fun onSessionResumeFailed(session: CastSession, error: Int) {
    }

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        onConnected(session)
    }

    override fun onSessionResuming(session: CastSession, sessionId: String) {
    }

    override fun onSessionStartFailed(session: CastSession, error: Int) {
    }

    /**
     * A fresh session and a resumed one both go through onConnected, which registers listeners and
     * decides whether to send the local episode.
     */
    override fun onSessionStarted(session: CastSession, sessionId: String) {
        onConnected(session)
    }

    override fun onSessionStarting(session: CastSession) {
    }

    override fun onSessionSuspended(session: CastSession, reason: Int) {
    }

    override fun onSessionEnded(session: CastSession, reason: Int) {
        // onDisconnected saves the last position before it drops the player.
        onDisconnected()
    }

    override fun onAdBreakStatusUpdated() {
    }

    override fun onMetadataUpdated() {
        // Unless this sender's own load is in flight, media not tagged with this sender's id
        // (missing tags included) means another sender took over: the last position is saved and
        // the local queue is cleared without stopping the cast.
        if(!_sending && _player?.mediaInfo?.customData?.opt(KEY_SENDER)?.let { sndr -> _me == sndr } != true) {
            _savePosition(_lastPosition)
            AnansiApp.instance.mediaService?.reset(false)
        }
        _notifyUi()
    }

    override fun onQueueStatusUpdated() {
    }

    override fun onPreloadStatusUpdated() {
        _notifyUi()
    }

    override fun onStatusUpdated() {
        // Saves only for this sender's media, since other senders' media never reads PLAYING or
        // PAUSED.
        if(isPlayingOrPaused) {
            savePosition(currentPosition)
        }

        val cd = _player?.mediaInfo?.customData
        val state = _player?.playerState
        val reason = _player?.idleReason
        // Auto-advance needs three things: the receiver is idle because the media finished, no
        // advance is already pending, and the media belongs to this sender. Setting _loading first
        // keeps repeated idle status updates from skipping twice, and it stays set until the next
        // load or stop completes.
        if(state?.equals(MediaStatus.PLAYER_STATE_IDLE) == true &&
            reason?.equals(MediaStatus.IDLE_REASON_FINISHED) == true &&
            !_loading &&
            cd?.opt(KEY_SENDER)?.let{ _me == it } == true
        ) {
            _loading = true
            // Stores the full length so the episode counts as finished before the queue moves on.
            _episode?.let { savePosition(it.episode.length) }
            _nextTrack()
        }

        _notifyUi()
    }

    override fun onSendingRemoteMediaRequest() {
        _notifyUi()
    }

    override fun onProgressUpdated(progressMs: Long, durationMs: Long) {
        // Milliseconds to whole seconds, e.g. 125400 ms gives 125.
        _lastPosition = (progressMs / 1000).toInt()
        savePosition(_lastPosition)
    }

    private fun onConnected(session: CastSession) {
        val mediaService = AnansiApp.instance.mediaService
        val episode = mediaService?.currentEpisode

        _session = session
        _player = _session?.remoteMediaClient
        _player?.addListener(this)
        // Progress callbacks every 120000 ms, i.e. every two minutes.
        _player?.addProgressListener(this, 60L * 1000 * 2)

        val cd = _player?.mediaInfo?.customData
        // True when there is no local episode (nothing to send) or the receiver already plays this
        // sender's copy of it. False when a local episode exists and the receiver has no custom
        // data or someone else's. The indexed reads are only reached once the sender matches, and
        // this sender always writes both slugs.
        val sameEpisode =
            episode?.let { ei ->
                cd?.let { c ->
                    c.opt(KEY_SENDER) == _me && c[KEY_EPISODE] == ei.episode.slug && c[KEY_SERIES] == ei.series.slug
                } ?: false
            } ?: true

        // A hand-off is coming, so it is marked in flight before the service calls playEpisode;
        // this keeps the current receiver metadata from triggering a reset and shows LOADING
        // meanwhile.
        if(!sameEpisode) {
            _sending = true
            _loading = true
        }

        // The service pauses local playback and, when the argument is true, sends the top episode
        // to the receiver.
        AnansiApp.instance.mediaService?.castStatusChanged(!sameEpisode)
    }

    private fun onDisconnected() {
        // Saves before the player reference is dropped, since savePosition reads the player's
        // custom data to check ownership.
        savePosition(_lastPosition)
        _player?.removeListener(this)
        _player?.removeProgressListener(this)
        _session = null
        _player = null
        // False here only refreshes the service's UI.
        AnansiApp.instance.mediaService?.castStatusChanged(false)
    }

    private fun savePosition(position: Int) {
        // Skips only when the loaded media carries a different sender id; with no player, no media
        // or no tag the `!= false` test passes and the position is saved.
        if(_player?.mediaInfo?.customData?.opt(KEY_SENDER)?.let{ _me == it } != false) {
            _savePosition(position)
        }
    }

    fun playEpisode(episode: EpisodeInfo, url: String, position: Int) {
        // Without a connected receiver nothing is loaded and no state changes.
        if(_player == null) {
            return
        }

        _episode = episode
        _lastPosition = position

        // A position equal to the length means finished, so playback restarts from 0; otherwise
        // seconds become milliseconds, e.g. 90 gives 90000.
        val pos = if(position == episode.episode.length) 0 else position * 1000
        val metadata = MediaMetadata().apply {
            putString(MediaMetadata.KEY_TITLE, episode.episode.title)
            putString(MediaMetadata.KEY_SUBTITLE, episode.series.title)
            addImage(
                WebImage(
                    Uri.parse(
                        "http://assets.audioarchive.example/cover/" + episode.series.slug + ".jpg"
                    )
                )
            )
        }

        // These tags let onConnected, onMetadataUpdated, onStatusUpdated and savePosition
        // recognize this load as this sender's.
        val data = JSONObject(mapOf(
            KEY_SENDER to _me,
            KEY_EPISODE to episode.episode.slug,
            KEY_SERIES to episode.series.slug
        ))
        val mediaInfo =
            MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/mpeg")
                .setStreamDuration(episode.episode.length.toLong() * 1000)
                .setMetadata(metadata)
                .setCustomData(data)
                .build()
        val loadOptions =
            MediaLoadOptions.Builder()
                .setAutoplay(true)
                .setPlayPosition(pos.toLong())
                .build()
        // Both flags go up before load so the metadata change the load causes is ignored; the
        // result callback clears them on any result.
        _loading = true
        _sending = true
        val res = _player?.load(mediaInfo, loadOptions)
        res?.setResultCallback {
            _sending = false
            _loading = false
            _notifyUi()
        }
    }

    fun stop() {
        // Clears _loading once the receiver answers, which also releases a pending auto-advance.
        _player?.stop()?.setResultCallback {
            _loading = false
            _notifyUi()
        }
    }

    fun seek(position: Int) {
        // Positions are seconds; with no episode any position below Int.MAX_VALUE is allowed. A
        // position at or past the length, e.g. 1800 for an 1800-second episode, skips to the next
        // track instead.
        if(position < _episode?.episode?.length ?: Int.MAX_VALUE) {
            _lastPosition = position
            _loading = true
            _notifyUi()
            _player?.seek(position.toLong() * 1000)?.setResultCallback {
                _loading = false
                _notifyUi()
            }
        } else {
            _nextTrack()
        }
    }

    val currentPosition: Int
        get() {
            // Refreshes _lastPosition from the receiver's estimate only for this sender's playing
            // or paused media; otherwise the last stored value, possibly -1, is returned.
            if(isPlayingOrPaused) {
                _player?.approximateStreamPosition?.let {
                    _lastPosition = (it / 1000).toInt()
                }
             }
            return _lastPosition
    }

    fun togglePause(forcePause: Boolean) {
        // forcePause pauses even when already paused; play is sent only from a paused state, so an
        // idle receiver gets nothing.
        if(forcePause || _player?.isPlaying == true) {
            _player?.pause()?.setResultCallback {
                _loading = false
                _notifyUi()
            }
        } else if(_player?.isPaused == true) {
            _player?.play()?.setResultCallback {
                _loading = false
                _notifyUi()
            }
        }
    }

    /**
     * Built on mediaState, so it is false for another sender's media.
     */
    private val isPlayingOrPaused: Boolean
        get() = mediaState == MediaState.PLAYING || mediaState == MediaState.PAUSED
}
