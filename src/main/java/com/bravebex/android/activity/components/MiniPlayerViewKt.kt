package com.bravebex.android.activity.components

import android.view.View
import android.view.ViewManager

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.miniPlayerView(theme: Int = 0) = miniPlayerView(theme) {}

/**
 * The same MiniPlayerView instance builds the view and is passed to init, so callers can configure
 * it.
 */
inline fun ViewManager.miniPlayerView(theme: Int = 0, init: View.(MiniPlayerView) -> Unit): View {
    val miniPlayer = MiniPlayerView()
    return ankoView({ ctx -> miniPlayer.createView(AnkoContext.create(ctx)) }, theme = theme) { init(miniPlayer) }
}

const val MINIPLAYER_HEIGHT = 65
const val MINIPLAYER_BUTTON_SIZE = 50
