// Stands in for Play services' Cast framework (com.google.android.gms.cast.framework): options, the
// shared context with its session manager, sessions and their listener. The only device is a
// stand-in speaker; a session to it is started with SessionManager.startSession (the Casty menu item
// does this when the user picks the device).
package com.google.android.gms.cast.framework

import android.content.Context
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.UUID

class CastOptions private constructor(val receiverApplicationId: String?, val castMediaOptions: CastMediaOptions?) {
    class Builder {
        private var receiverApplicationId: String? = null
        private var castMediaOptions: CastMediaOptions? = null

        fun setReceiverApplicationId(id: String) = apply { receiverApplicationId = id }
        fun setCastMediaOptions(options: CastMediaOptions) = apply { castMediaOptions = options }
        fun build() = CastOptions(receiverApplicationId, castMediaOptions)
    }
}

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class CastSession internal constructor(val castDevice: CastDevice, val sessionId: String, val applicationId: String?) {
    var isConnected = true
        internal set

    val remoteMediaClient: RemoteMediaClient?
        get() = if (isConnected) castDevice.receiver else null
}

class SessionManager internal constructor() {
    private val listeners = mutableListOf<SessionManagerListener<CastSession>>()

    val devices = listOf(CastDevice("stand-in-speaker", "Living Room Speaker"))

    var currentCastSession: CastSession? = null
        private set

    fun addSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        listeners += listener
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        listeners -= listener
    }

    fun startSession(device: CastDevice, applicationId: String?) {
        endCurrentSession(false)
        val session = CastSession(device, UUID.randomUUID().toString(), applicationId)
        listeners.toList().forEach { it.onSessionStarting(session) }
        currentCastSession = session
        listeners.toList().forEach { it.onSessionStarted(session, session.sessionId) }
    }

    /** stopCasting also stops the media on the device; otherwise it keeps playing. */
    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        listeners.toList().forEach { it.onSessionEnding(session) }
        if (stopCasting) session.remoteMediaClient?.stop()
        session.isConnected = false
        currentCastSession = null
        listeners.toList().forEach { it.onSessionEnded(session, 0) }
    }
}

class CastContext private constructor(private val appContext: Context) {
    val sessionManager = SessionManager()

    companion object {
        private var shared: CastContext? = null

        /** One per application: a new application (e.g. the next test) gets a fresh context and device. */
        @JvmStatic
        fun getSharedInstance(context: Context): CastContext =
            shared?.takeIf { it.appContext === context.applicationContext }
                ?: CastContext(context.applicationContext).also { shared = it }
    }
}
