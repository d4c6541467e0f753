package com.bravebex.android.activity

/**
 * This placeholder fills both time labels while playback is stopped.
 */
const val NO_TIME_INDICATOR = "--:--"

const val BIGPLAYER_BUTTON_SIZE = 85
const val BIGPLAYER_BUTTON_SMALL_SIZE = 60
const val BIGPLAYER_SKIP_BUTTON_SIZE = 50
const val BIGPLAYER_HEIGHT = 160
