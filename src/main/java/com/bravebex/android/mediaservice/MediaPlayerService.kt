/*
 * Runs as a bound Android service that owns the play queue and plays its head either on a local
 * MediaPlayer or, while a cast session is up, through CastSessionHandler. Queue methods reorder
 * _upNext and call playTopEpisode, which fetches the head's URL and then either prepares the local
 * player (onPrepared starts and seeks it) or hands the episode to the caster. The flags _loading,
 * _ready and _stopped track the local player's prepare and seek cycle and feed mediaState, which
 * savePosition and the notification read. Most changes end in notifyUi, which rebuilds the media
 * session and notification off the main thread and posts a MediaEvent. They also end in
 * saveUpNext, which writes the queue with its positions to Paper storage.
 */
package com.bravebex.android.mediaservice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.bravebex.android.R
import com.bravebex.android.activity.AccountActivity
import com.bravebex.android.activity.NowPlayingActivity
import com.bravebex.android.anansisdk.model.EpisodeResponse
import com.bravebex.android.anansisdk.model.SeriesResponse
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.AppModule
import com.bravebex.android.model.IPositionManager
import com.bravebex.android.model.MediaEvent
import com.bravebex.android.model.NeedSubscriptionError
import com.squareup.picasso.Picasso

import io.paperdb.Paper

import java.util.Date
import java.util.LinkedList

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync

import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

/**
 * Paper storage key for the persisted queue.
 */
const val SAVEDATA_UPNEXT = "upnext"
/**
 * One id is shared by the foreground and the plain notification, so switching between them updates
 * a single entry.
 */
const val MEDIAPLAYER_NOTIFICATION = 1
/**
 * Actions sent back to onStartCommand from the notification buttons.
 */
const val ACTION_PLAYPAUSE = "com.bravebex.android.playpause"
const val ACTION_NEXT = "com.bravebex.android.next"
const val TAG_MEDIASESSION = "bravebex"
const val CHANNEL_ID = "com.bravebex.android.nowplaying"

class MediaPlayerService : Service(),
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnSeekCompleteListener,
    AudioManager.OnAudioFocusChangeListener,
    Injects<AppModule> {

    /**
     * One player reused for every episode; playTopEpisode resets it before each new data source.
     */
    private val _player = MediaPlayer()
    private val _binder = MediaBinder()
    /**
     * True only after a prepare that was not cancelled; cleared on reset, error and focus loss.
     * togglePause and seekToPosition touch the player only when it is set.
     */
    private var _ready: Boolean = false
    private val _position: IPositionManager by required { position }

    /**
     * Set by stopPlayback so a prepare still running will not start playback; onPrepared clears it
     * again.
     */
    private var _stopped: Boolean = false
    /**
     * Marks a pause caused by a transient focus loss, so regaining focus resumes only in that
     * case.
     */
    private var _ducked: Boolean = false
    /**
     * True from playTopEpisode or seekToPosition until onPrepared, onSeekComplete or onError;
     * while set, mediaState reads LOADING and savePosition skips.
     */
    private var _loading: Boolean = false

    private val _nm: NotificationManager by lazy {
        getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
    }
    /**
     * Built once and reused; updateNotification clears its actions before adding new ones.
     */
    private val _nb: NotificationCompat.Builder by lazy {
        NotificationCompat.Builder(
            this,
            CHANNEL_ID
        ).setSmallIcon(android.R.drawable.ic_media_play)
    }
    /**
     * Assigned in onCreate before anything can reach updateNotification, which uses it.
     */
    private lateinit var _session: MediaSessionCompat
    private val _pb = PlaybackStateCompat.Builder()
    private val _mb = MediaMetadataCompat.Builder()
    /**
     * Serializes the background notification updates, which share _pb, _mb and _nb.
     */
    private val _lock: Any = Any()
    /**
     * Play queue; the head is the current episode and is removed when it finishes or is skipped.
     */
    private var _upNext: MutableList<EpisodeInfo> = mutableListOf()
    private val _upNextLock = Any()
    /**
     * The caster saves positions through savePosition(false, position), which writes the value as
     * an override, and asks for the next track through playNextEpisode.
     */
    private val _caster = CastSessionHandler(::notifyUi, { position -> savePosition(false, position) }) {
        playNextEpisode()
    }

    /**
     * Persisted form of a queue entry, with the episode's saved position copied into it.
     */
    data class SavedEpisodeInfo(
        val series: SeriesResponse,
        val episode: EpisodeResponse
    )

    val currentEpisode: EpisodeInfo?
        get() =
            _upNext.firstOrNull()

    /**
     * While casting, the receiver's state is reported, including STOPPED for another sender's
     * media.
     */
    val mediaState: MediaState
        get() {
            return if (_caster.isCasting()) {
                _caster.mediaState
            } else {
                playerMediaState
            }
        }

    /**
     * A non-empty queue that is neither loading nor playing reads PAUSED, even before anything was
     * prepared; only an empty queue reads STOPPED.
     */
    private val playerMediaState: MediaState
        get() {
            return when {
                _loading -> MediaState.LOADING
                _player.isPlaying -> MediaState.PLAYING
                _upNext.size > 0 -> MediaState.PAUSED
                else -> MediaState.STOPPED
            }
        }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        CastContext.getSharedInstance(applicationContext)
            .sessionManager.addSessionManagerListener(
                _caster,
                CastSession::class.java
            )
        // Injection provides _position, and Paper must be initialized before restoreUpNext reads
        // from it.
        inject(AnansiApp.container)
        Paper.init(applicationContext)
        _session = MediaSessionCompat(this, TAG_MEDIASESSION)
        _session.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                    or MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        )
        _session.setPlaybackState(
            _pb.setState(PlaybackStateCompat.STATE_NONE, 0L, 0f)
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                            PlaybackStateCompat.ACTION_STOP or
                            PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_PLAY or
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                )
                .build()
        )
        // Media button and controller commands all route to togglePause or playNextEpisode; stop
        // only pauses and keeps the queue.
        _session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                togglePause(false)
            }

            override fun onPause() {
                togglePause(true)
            }

            override fun onSkipToNext() {
                playNextEpisode()
            }

            override fun onStop() {
                togglePause(true)
            }
        })
        // Restores the queue but does not prepare the player, so the first play goes through the
        // not-ready branch of togglePause.
        _upNext = restoreUpNext()
        // Holds a partial wake lock while playing so the CPU stays on with the screen off.
        _player.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        _player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        _player.setOnPreparedListener(this)
        _player.setOnErrorListener(this)
        _player.setOnCompletionListener(this)
        _player.setOnSeekCompleteListener(this)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // Hands media button intents to the session callback above before the notification actions
        // are checked.
        MediaButtonReceiver.handleIntent(_session, intent)
        when (intent?.action) {
            ACTION_PLAYPAUSE -> {
                // No forcePause, so this pauses when playing and starts otherwise.
                togglePause()
            }

            ACTION_NEXT -> {
                playNextEpisode()
            }
        }
        updateNotification()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun saveUpNext() {
        // Runs on a background thread, and the lock keeps two writes from interleaving. At most
        // the first 5000 entries are written, each with its current saved position and the current
        // time, and any failure is only logged.
        doAsync {
            synchronized(_upNextLock) {
                try {
                    Paper.book().write(
                        SAVEDATA_UPNEXT,
                        LinkedList(_upNext.take(5000).map {
                            SavedEpisodeInfo(
                                SeriesResponse(
                                    it.series.slug,
                                    it.series.title,
                                    it.series.dateAdded,
                                    it.series.genre,
                                    it.series.minYear,
                                    it.series.maxYear,
                                    it.series.episodes,
                                    it.series.description,
                                    it.series.favorite,
                                    null
                                ),
                                EpisodeResponse(
                                    it.episode.slug,
                                    it.episode.title,
                                    it.episode.size,
                                    it.episode.length,
                                    it.episode.dateAired,
                                    it.episode.dateSpecificity,
                                    it.episode.description,
                                    _position.getPosition(
                                        it,
                                        true
                                    ),
                                    Date()
                                )
                            )
                        })
                    )
                } catch (t: Throwable) {
                    Log.e("MediaPlayerService", "error saving upnext list", t)
                }
            }
        }
    }

    private fun restoreUpNext(): MutableList<EpisodeInfo> {
        return try {
            // A missing key yields the empty default, and any failure, including the non-null
            // assertion, falls back to an empty queue.
            Paper.book().read(
                SAVEDATA_UPNEXT,
                LinkedList<SavedEpisodeInfo>()
            )!!.map {
                EpisodeInfo(
                    it.series,
                    it.episode
                )
            }.toMutableList()
        } catch (t: Throwable) {
            Log.e("MediaPlayerService", "error restoring upnext list", t)
            mutableListOf()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Bound clients get the service itself through MediaBinder.
        return _binder
    }

    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        _loading = false
        // A stop requested during preparation cancels the start: _ready stays false and _stopped
        // is consumed so the next prepare can start.
        _ready = !_stopped
        if (!_stopped) {
            (getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            // Focus and the noisy receiver are taken only once playback really starts;
            // stopPlayback releases both.
            registerReceiver(_noisyReceiver, _noisyFilter)
            val position = _position.getPosition(_upNext.first())
            mediaPlayer?.start()
            // Saved positions are seconds, so a saved 300 seeks to 300000 ms; 0 or a position
            // equal to the length (finished) plays from the start.
            if (position > 0 && position != currentEpisode?.episode?.length) {
                mediaPlayer?.seekTo(position * 1000)
            }
        } else {
            _stopped = false
        }
        notifyUi()
    }

    override fun onSeekComplete(mediaPlayer: MediaPlayer?) {
        // _loading is cleared first because savePosition skips while the state reads LOADING.
        _loading = false
        savePosition(false)
        notifyUi()
    }

    override fun onError(
        mediaPlayer: MediaPlayer?,
        what: Int,
        extra: Int
    ): Boolean {
        val toast = Toast.makeText(
            this,
            "There was an error during playback.",
            Toast.LENGTH_SHORT
        )
        toast.show()
        mediaPlayer?.reset()
        _loading = false
        _ready = false
        notifyUi()
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which marks the episode finished and moves on.
        return false
    }

    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        // The override bypasses the ready and loading checks and stores the full length, so the
        // episode is saved as finished.
        savePosition(positionOverride = currentEpisode?.episode?.length)
        playNextEpisode()
    }

    private fun createAction(
        icon: Int,
        title: String,
        intentAction: String
    ): NotificationCompat.Action {
        // Each action is told apart by its intent action, so the shared request code 1 does not
        // make the pending intents replace each other.
        val intent = Intent(applicationContext, MediaPlayerService::class.java)
        intent.action = intentAction
        val pendingIntent = PendingIntent.getService(
            applicationContext, 1,
            intent, 0
        )
        return NotificationCompat.Action.Builder(
            icon, title,
            pendingIntent
        )
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; low importance and no sound keep the ongoing
        // notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Now Playing"
            val description = "Displays the currently playing episode."
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(
                CHANNEL_ID,
                name,
                importance
            )
            channel.description = description
            channel.setSound(null, null)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun updateNotification() {
        // While casting, no local notification or session state is published here.
        if (_caster.isCasting()) {
            return
        }
        // Episode, state and position are captured on the calling thread, and the background block
        // works from these copies.
        val curEp = currentEpisode
        val curState = mediaState
        val curPosition = getCurrentPosition()
        // Picasso's blocking get is why this runs off the main thread; the lock keeps concurrent
        // updates from mixing the shared builders.
        doAsync {
            synchronized(_lock) {
                // The session position is in milliseconds, e.g. 95 s becomes 95000.
                _pb.setState(
                    when (curState) {
                        MediaState.PAUSED -> PlaybackStateCompat.STATE_PAUSED
                        MediaState.PLAYING -> PlaybackStateCompat.STATE_PLAYING
                        MediaState.LOADING -> PlaybackStateCompat.STATE_BUFFERING
                        else -> PlaybackStateCompat.STATE_NONE
                    },
                    curPosition * 1000L, 1.0f
                )
                _session.setPlaybackState(_pb.build())
                if (curEp != null) {
                    // Any load failure falls back to the bundled default cover.
                    val image = try {
                        Picasso.get()
                            .load(
                                "http://assets.media-host.example/" + "cover/" +
                                        curEp.series.slug + ".jpg"
                            ).get()
                    } catch (t: Throwable) {
                        BitmapFactory.decodeResource(
                            resources,
                            R.mipmap.default_cover
                        )
                    }
                    _mb.putString(
                        MediaMetadataCompat.METADATA_KEY_ALBUM,
                        curEp.series.title
                    )
                    _mb.putString(
                        MediaMetadataCompat.METADATA_KEY_TITLE,
                        curEp.episode.title
                    )
                    _mb.putString(
                        MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "http://assets.media-host.example/" +
                                "cover/" +
                                curEp.series.slug + ".jpg"
                    )
                    _mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, image)
                    _session.setMetadata(_mb.build())

                    val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(_session.sessionToken)
                    // Actions are rebuilt on each update so stale buttons do not linger.
                    _nb.mActions.clear()
                    // Loading and stopped states get no buttons. Otherwise play or pause comes
                    // first at index 0, and next, when present, at index 1, matching the compact
                    // view indexes.
                    if (curState != MediaState.LOADING &&
                        curState != MediaState.STOPPED
                    ) {
                        if (curState == MediaState.PLAYING) {
                            _nb.addAction(
                                createAction(
                                    android.R.drawable.ic_media_pause, "Pause",
                                    ACTION_PLAYPAUSE
                                )
                            )
                        } else {
                            _nb.addAction(
                                createAction(
                                    android.R.drawable.ic_media_play, "Play",
                                    ACTION_PLAYPAUSE
                                )
                            )
                        }
                        // Next is offered only when something follows the current episode.
                        if (episodeCount > 1) {
                            _nb.addAction(
                                createAction(
                                    android.R.drawable.ic_media_next, "Next",
                                    ACTION_NEXT
                                )
                            )
                            @Suppress("DEPRECATION") mediaStyle.setShowActionsInCompactView(0, 1)
                        } else {
                            @Suppress("DEPRECATION") mediaStyle.setShowActionsInCompactView(0)
                        }
                    }
                    _nb.setStyle(mediaStyle)
                        .setLargeIcon(image)
                        .setContentTitle(curEp.episode.title)
                        .setContentText(curEp.series.title)
                        .setContentIntent(
                            PendingIntent.getActivity(
                                applicationContext,
                                1,
                                Intent(applicationContext, NowPlayingActivity::class.java),
                                0
                            )
                        )
                    // Foreground only while playing or loading; otherwise the service leaves
                    // foreground but keeps the notification and reposts it under the same id.
                    if (curState == MediaState.PLAYING ||
                        curState == MediaState.LOADING
                    ) {
                        startForeground(MEDIAPLAYER_NOTIFICATION, _nb.build())
                    } else {
                        stopForeground(false)
                        _nm.notify(MEDIAPLAYER_NOTIFICATION, _nb.build())
                    }
                } else {
                    // An empty queue clears the metadata and removes the notification along with
                    // foreground status.
                    _session.setMetadata(null)
                    stopForeground(true)
                }
            }
            // if everything is in sync, this does nothing
            // otherwise, try again
            // keep trying until we get it right
            if (!_caster.isCasting() && (mediaState != curState || currentEpisode != curEp)) {
                updateNotification()
            }
        }
    }

    private fun notifyUi() {
        updateNotification()
        // The event is built with no arguments, so receivers must query the service for the
        // current state.
        EventBus.getDefault().post(MediaEvent())
    }

    private fun playTopEpisode() {
        val curEp = _upNext.firstOrNull()
        // The session is active only while there is something to play.
        _session.setActive(curEp != null)
        // Read before the asynchronous URL fetch; used only when the episode goes to the caster.
        val position = if (curEp == null) 0 else _position.getPosition(curEp, true)
        // Locally the player is reset and _stopped cleared so onPrepared will start it, and
        // LOADING shows until it is prepared.
        if (!_caster.isCasting()) {
            _stopped = false
            _player.reset()
            _ready = false
            _loading = true
        }
        // Notifies before the URL fetch so the loading state shows at once.
        notifyUi()
        curEp?.getUrl(
            { fileUrl ->
                if (!_caster.isCasting()) {
                    _player.setDataSource(fileUrl)
                    _player.prepareAsync()
                } else {
                    _caster.playEpisode(curEp, fileUrl, position)
                }
            },
            { ex ->
                _loading = false
                // false forces the local cleanup even while casting; the whole queue is then
                // dropped.
                stopPlayback(false)
                _ready = false
                _upNext.clear()
                notifyUi()
                if (ex is NeedSubscriptionError) {
                    val intent = Intent(applicationContext, AccountActivity::class.java)
                    // Started from the service rather than an activity, so a new task is needed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("needs_subscription", true)
                    applicationContext.startActivity(intent)
                } else {
                    Log.d("anansi", ex.toString())
                    val trace = Log.getStackTraceString(ex)
                    Log.d("anansi", trace)
                    val toast = Toast.makeText(
                        this,
                        "There was an error playing the episode.",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
            }
        )
    }

    fun playNextEpisode() {
        // Saves the outgoing episode only while it plays; after onCompletion the state is no
        // longer PLAYING, so the length stored there is kept.
        savePosition(onlyIfPlaying = true)
        _stopped = false
        if (_upNext.size > 0) {
            _upNext.removeAt(0)
        }
        if (_upNext.size > 0) {
            playTopEpisode()
        } else {
            // Queue exhausted: the caster is stopped here, so reset is told not to stop it a
            // second time.
            _caster.stop()
            reset(stopCasting = false)
        }
        saveUpNext()
    }

    fun playEpisodeNow(info: EpisodeInfo) {
        savePosition(onlyIfPlaying = true)
        _stopped = false
        // Entries match on series and episode slug, not object equality.
        val indexFound = _upNext.indexOfFirst {
            it.series.slug == info.series.slug &&
                    it.episode.slug == info.episode.slug
        }
        if (indexFound == 0) { // already at the top, nothing to reorder
            playTopEpisode()
            return
        } else if (indexFound > 0) {
            val e = _upNext[indexFound] // save reference to episode
            _upNext.remove(e) // removes by value, not index
            _upNext.add(0, e) // add it to the top of the queue
        } else {
            // Not queued: inserted at the top, e.g. [A, B] with C gives [C, A, B]; the previous
            // head stays queued right behind it.
            _upNext.add(0, info)
        }
        playTopEpisode()
        saveUpNext()
    }

    fun skipToEpisode(info: EpisodeInfo) {
        savePosition(onlyIfPlaying = true)
        _stopped = false
        val indexFound = _upNext.indexOfFirst {
            it.series.slug == info.series.slug &&
                    it.episode.slug == info.episode.slug
        }

        // only move it if it already exists and isn't already at top
        if (indexFound <= 0) return

        // Drops every entry above the target, e.g. [A, B, C, D] with C removes A and B to leave
        // [C, D].
        _upNext.removeAll(_upNext.slice(0..indexFound-1))
        playTopEpisode()
        saveUpNext()
    }

    fun queueEpisode(info: EpisodeInfo, notify: Boolean = true): Boolean {
        // Refused while another sender's media is loaded on the receiver.
        if (_caster.isPassiveClient) {
            val toast = Toast.makeText(
                this,
                "Can't queue to another client's cast.",
                Toast.LENGTH_SHORT
            )
            toast.show()
            return false
        }
        val indexFound = _upNext.indexOfFirst {
            it.series.slug == info.series.slug &&
                    it.episode.slug == info.episode.slug
        }
        // Duplicates by slug are rejected; with notify false no toast and no save happen here.
        if (indexFound >= 0) {
            if (notify) {
                val toast = Toast.makeText(
                    this,
                    "That episode is already in the queue.",
                    Toast.LENGTH_SHORT
                )
                toast.show()
                saveUpNext()
            }
            return false
        }

        // Appended at the end without touching playback.
        _upNext.add(info)
        if (notify) {
            notifyUi()
            val toast = Toast.makeText(
                this,
                "Episode added to queue.",
                Toast.LENGTH_SHORT
            )
            toast.show()
        }
        return true
    }

    fun replaceQueue(episodes: List<EpisodeInfo>, play: Boolean) {
        savePosition(onlyIfPlaying = true)
        // Taken before the reset, so a queue that was playing keeps playing its new head even when
        // play is false.
        val playing = play || mediaState == MediaState.PLAYING
        // The local player is reset and marked unready either way, so a later play re-prepares
        // through playTopEpisode.
        _player.reset()
        _ready = false
        _upNext.clear()
        _upNext.addAll(episodes)
        if (playing) {
            playTopEpisode()
        }
        notifyUi()
        saveUpNext()
    }

    fun randomizeQueue() {
        // Shuffles a copy, head included, so the current episode may change; playback continues
        // only if it was playing.
        replaceQueue(_upNext.toMutableList().shuffled(), play = false)
    }

    fun queueEpisodes(episodes: List<EpisodeInfo>) {
        if (_caster.isPassiveClient) {
            val toast = Toast.makeText(
                this,
                "Can't queue to another client's cast.",
                Toast.LENGTH_SHORT
            )
            toast.show()
            return
        }
        // Each add skips its own toast and save; one summary toast and one save follow the loop.
        var episodesAdded = 0
        for (episode in episodes) {
            if (this.queueEpisode(info = episode, notify = false)) episodesAdded++
        }
        notifyUi()
        if (episodesAdded == 0) {
            val toast = Toast.makeText(
                this, "All episodes already in queue.", Toast.LENGTH_SHORT
            )
            toast.show()
        } else if (episodesAdded == 1) {
            val toast = Toast.makeText(
                this, "1 episode added to queue.", Toast.LENGTH_SHORT
            )
            toast.show()
        } else {
            val toast = Toast.makeText(
                this, "$episodesAdded episodes added to queue.", Toast.LENGTH_SHORT
            )
            toast.show()
        }
        saveUpNext()
    }

    fun dequeueEpisode(info: EpisodeInfo) {
        // Uses equality rather than slug matching; removing the head advances playback through
        // playNextEpisode, which also saves.
        if (_upNext.indexOf(info) == 0) {
            savePosition(onlyIfPlaying = true)
            playNextEpisode()
        } else {
            _upNext.remove(info)
        }
        notifyUi()
        saveUpNext()
    }

    private fun stopPlayback(overrideCasting: Boolean? = null) {
        // overrideCasting lets a caller run the local cleanup while the caster already reports a
        // session.
        val isCasting = overrideCasting ?: _caster.isCasting()
        if (!isCasting) {
            // Cancels a pending prepare's start (see onPrepared); the player itself is not paused
            // here.
            _stopped = true
            try {
                // Unregistering throws IllegalArgumentException when the receiver was never
                // registered.
                unregisterReceiver(_noisyReceiver)
            } catch (e: IllegalArgumentException) {
                // not registered; ignore
            }
            (getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(this)
        }
    }

    fun togglePause(forcePause: Boolean = false, casting: Boolean? = null) {
        val isCasting = casting ?: _caster.isCasting()
        // Nothing to play or pause with an empty queue.
        if (currentEpisode == null) {
            return
        }
        if (!isCasting) {
            // While preparing or seeking, this cancels instead of toggling; during a prepare,
            // onPrepared then skips the start.
            if (_loading) {
                stopPlayback()
            } else if (!_ready) {
                // player isn't prepared
                if (!forcePause) {
                    // An unprepared player, as after launch, replaceQueue or focus loss, is
                    // prepared from scratch; a forced pause leaves it idle.
                    playTopEpisode()
                }
                return
            } else {
                // Saved before toggling so a pause records where playback stopped.
                savePosition()
                if (_player.isPlaying) {
                    _player.pause()
                    // Persisting the queue also stores each entry's current position.
                    saveUpNext()
                } else if (!forcePause) {
                    _player.start()
                }
                notifyUi()
            }
        } else {
            // Saves through the caster's position while it reads PLAYING, otherwise the stored
            // value is rewritten.
            savePosition()
            _caster.togglePause(forcePause)
        }
    }

    /**
     * stopCasting false keeps a cast up, as on another sender's takeover and at the end of the
     * queue.
     */
    fun reset(stopCasting: Boolean = true) {
        savePosition(onlyIfPlaying = true)
        _player.reset()
        stopPlayback()
        _ready = false
        _loading = false
        // Clears the whole queue, and saveUpNext below persists the empty list.
        _upNext.clear()
        if (_caster.isCasting() && stopCasting) {
            _caster.stop()
        }
        _session.setActive(false)
        notifyUi()
        saveUpNext()
    }

    fun getCurrentPosition(): Int {
        val ep = currentEpisode
        // Local milliseconds become seconds, e.g. 95300 gives 95; a paused cast or idle player
        // falls back to the stored position.
        return if (_player.isPlaying) {
            _player.currentPosition / 1000
        } else if (_caster.isCasting() && mediaState == MediaState.PLAYING) {
            _caster.currentPosition
        } else {
            if (ep != null) _position.getPosition(ep, true)
            else 0
        }
    }

    val episodeCount: Int get() {
        return _upNext.size
    }

    fun getEpisodeAtIndex(index: Int): EpisodeInfo {
        return _upNext[index]
    }

    fun isQueued(info: EpisodeInfo): Boolean {
        // Equality check, unlike the slug matching used when queueing.
        return _upNext.contains(info)
    }

    fun seekToPosition(position: Int) {
        if (_caster.isCasting()) {
            _caster.seek(position)
        } else {
            // An unprepared player ignores the seek; otherwise LOADING lasts until onSeekComplete.
            // Positions are seconds.
            if (_ready) {
                _loading = true
                _player.seekTo(position * 1000)
                notifyUi()
            }
        }
    }

    private fun savePosition(onlyIfPlaying: Boolean = false, positionOverride: Int? = null) {
        // Nothing is saved with an empty queue.
        val currentEpisode = this.currentEpisode ?: return
        if (onlyIfPlaying) {
            if (mediaState != MediaState.PLAYING) return
        }
        // An override is always written. Otherwise the player must be casting or prepared and not
        // loading, so a half-prepared or seeking player never overwrites the stored position.
        if (positionOverride != null ||
            (_caster.isCasting() || _ready) && mediaState != MediaState.LOADING
        ) {
            _position.setPosition(currentEpisode, positionOverride ?: getCurrentPosition())
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Resumes only if playback was paused by a transient loss.
                if (_ducked) {
                    togglePause(forcePause = false)
                }
                _ducked = false
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Permanent loss pauses, then releases focus and the noisy receiver and marks the
                // player unready, so the next play re-prepares it.
                togglePause(forcePause = true)
                _ready = false
                stopPlayback()
                notifyUi()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (_player.isPlaying) {
                    _ducked = true
                    togglePause(forcePause = true)
                }
            }
            // Volume is not lowered; this pauses exactly like a transient loss.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (_player.isPlaying) {
                    _ducked = true
                    togglePause(forcePause = true)
                }
            }
        }
    }

    private val _noisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Audio becoming noisy, e.g. headphones unplugged, always pauses.
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                togglePause(forcePause = true)
            }
        }
    }
    /**
     * Registered in onPrepared and unregistered in stopPlayback.
     */
    private val _noisyFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

    /**
     * Called by CastSessionHandler on connect, with sendEpisode true when the receiver lacks this
     * sender's copy of the current episode, and on disconnect with false.
     */
    fun castStatusChanged(sendEpisode: Boolean) {
        if (_caster.isCasting()) {
            if (currentEpisode != null) {
                // The cast state already reads LOADING, which makes savePosition skip, so the local
                // position is stored here for the cast to start from.
                if (_player.isPlaying) _position.setPosition(currentEpisode!!, getCurrentPosition())
                // casting = false forces the local branch, since togglePause would otherwise
                // forward to the caster.
                togglePause(forcePause = true, casting = false)
                _ready = false
                stopPlayback(overrideCasting = false)
                // Removes the local notification; updateNotification publishes none while casting.
                stopForeground(true)
                if (sendEpisode) {
                    // playTopEpisode now sees a session and hands the episode to the caster.
                    playTopEpisode()
                } else {
                    notifyUi()
                }
            } else {
                // No local episode, so whatever the receiver is playing is stopped.
                _caster.stop()
            }
        } else {
            notifyUi()
        }
    }

    /**
     * Exposes the service instance to clients that bind to it.
     */
    inner class MediaBinder : Binder() {
        val service: MediaPlayerService
            get() = this@MediaPlayerService
    }
}
