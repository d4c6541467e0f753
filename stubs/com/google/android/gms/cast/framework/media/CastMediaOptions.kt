// Stands in for Play services' Cast media options (com.google.android.gms.cast.framework.media):
// the media notification and expanded-controller settings kept in CastOptions.
package com.google.android.gms.cast.framework.media

/**
 * setActions stores any pair as given, while the library checks that compatActionIndices fit the
 * action list and throws otherwise.
 */
class NotificationOptions private constructor(
    val actions: List<String>?,
    val compatActionIndices: IntArray?,
    val playDrawableResId: Int,
    val pauseDrawableResId: Int,
    val targetActivityClassName: String?
) {
    class Builder {
        private var actions: List<String>? = null
        private var compatActionIndices: IntArray? = null
        private var playDrawableResId = 0
        private var pauseDrawableResId = 0
        private var targetActivityClassName: String? = null

        fun setActions(actions: List<String>?, compatActionIndices: IntArray?) = apply {
            this.actions = actions
            this.compatActionIndices = compatActionIndices
        }
        fun setPlayDrawableResId(resId: Int) = apply { playDrawableResId = resId }
        fun setPauseDrawableResId(resId: Int) = apply { pauseDrawableResId = resId }
        fun setTargetActivityClassName(className: String?) = apply { targetActivityClassName = className }
        fun build() = NotificationOptions(actions, compatActionIndices, playDrawableResId, pauseDrawableResId, targetActivityClassName)
    }
}

class CastMediaOptions private constructor(val notificationOptions: NotificationOptions?, val expandedControllerActivityClassName: String?) {
    class Builder {
        private var notificationOptions: NotificationOptions? = null
        private var expandedControllerActivityClassName: String? = null

        fun setNotificationOptions(options: NotificationOptions) = apply { notificationOptions = options }
        fun setExpandedControllerActivityClassName(className: String?) = apply { expandedControllerActivityClassName = className }
        fun build() = CastMediaOptions(notificationOptions, expandedControllerActivityClassName)
    }
}
