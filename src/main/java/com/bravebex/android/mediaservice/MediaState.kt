/*
 * Four playback states shared by the local player and the cast handler.
 */
package com.bravebex.android.mediaservice

enum class MediaState {
    PLAYING,
    LOADING,
    PAUSED,
    STOPPED
}
