package com.bravebex.android.mediaservice

const val SAVEDATA_UPNEXT = "upnext"
const val MEDIAPLAYER_NOTIFICATION = 1
/**
 * Intent actions are prefixed with the package name to keep them unique.
 */
const val ACTION_PLAYPAUSE = "com.bravebex.android.playpause"
const val ACTION_NEXT = "com.bravebex.android.next"
const val TAG_MEDIASESSION = "bravebex"
const val CHANNEL_ID = "com.bravebex.android.nowplaying"
