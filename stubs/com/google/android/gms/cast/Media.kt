// Stands in for Play services' Cast media types (com.google.android.gms.cast): the media description
// sent to a cast device, its metadata, load options, the player-state constants and the device.
package com.google.android.gms.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import org.json.JSONObject

/**
 * The media types hold their fields as plain values, and MediaMetadata keeps only strings and
 * images with no media type, unlike the library's metadata.
 */
class MediaInfo private constructor(
    val contentId: String,
    val streamType: Int,
    val contentType: String?,
    val streamDuration: Long,
    val metadata: MediaMetadata?,
    val customData: JSONObject?
) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_NONE
        private var contentType: String? = null
        private var streamDuration = 0L
        private var metadata: MediaMetadata? = null
        private var customData: JSONObject? = null

        fun setStreamType(streamType: Int) = apply { this.streamType = streamType }
        fun setContentType(contentType: String) = apply { this.contentType = contentType }
        fun setStreamDuration(duration: Long) = apply { streamDuration = duration }
        fun setMetadata(metadata: MediaMetadata) = apply { this.metadata = metadata }
        fun setCustomData(customData: JSONObject?) = apply { this.customData = customData }
        fun build() = MediaInfo(contentId, streamType, contentType, streamDuration, metadata, customData)
    }

    companion object {
        const val STREAM_TYPE_NONE = 0
        const val STREAM_TYPE_BUFFERED = 1
    }
}

class MediaMetadata {
    private val strings = mutableMapOf<String, String>()
    val images = mutableListOf<WebImage>()

    fun putString(key: String, value: String) {
        strings[key] = value
    }

    fun getString(key: String): String? = strings[key]

    fun addImage(image: WebImage) {
        images += image
    }

    companion object {
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE"
    }
}

class MediaLoadOptions private constructor(val autoplay: Boolean, val playPosition: Long) {
    class Builder {
        private var autoplay = true
        private var playPosition = 0L

        fun setAutoplay(autoplay: Boolean) = apply { this.autoplay = autoplay }
        fun setPlayPosition(position: Long) = apply { playPosition = position }
        fun build() = MediaLoadOptions(autoplay, playPosition)
    }
}

object MediaStatus {
    const val PLAYER_STATE_IDLE = 1
    const val PLAYER_STATE_PLAYING = 2
    const val PLAYER_STATE_PAUSED = 3
    const val PLAYER_STATE_BUFFERING = 4

    const val IDLE_REASON_NONE = 0
    const val IDLE_REASON_FINISHED = 1
    const val IDLE_REASON_CANCELED = 2
}

/** A cast device; its receiver (the media player on the device) outlives the sessions made to it. */
class CastDevice(val deviceId: String, val friendlyName: String) {
    val receiver by lazy { RemoteMediaClient() }
}
