/*
 * Provides Anko DSL builders for three button views from the morphing button library, so Anko
 * layouts can declare them inline. Each view type has two overloads: the block-less one delegates
 * to the other with an empty init, and the other builds the view through ankoView with the given
 * theme.
 */
package com.bravebex.android.activity.components

import android.view.ViewManager

import com.dd.morphingbutton.MorphingButton
import com.dd.morphingbutton.impl.IndeterminateProgressButton
import com.dd.morphingbutton.impl.LinearProgressButton

import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.morphingButton(theme: Int = 0) = morphingButton(theme) {}

inline fun ViewManager.morphingButton(theme: Int = 0, init: MorphingButton.() -> Unit): MorphingButton {
    // The factory receives the context ankoView supplies, and init runs on the created view before
    // it is returned.
    return ankoView({ ctx -> MorphingButton(ctx) }, theme = theme) { init() }
}

inline fun ViewManager.linearProgressButton(theme: Int = 0) = linearProgressButton(theme) {}

inline fun ViewManager.linearProgressButton(theme: Int = 0, init: LinearProgressButton.() -> Unit): LinearProgressButton {
    return ankoView({ ctx -> LinearProgressButton(ctx) }, theme = theme) { init() }
}

inline fun ViewManager.indeterminateProgressButton(theme: Int = 0) = indeterminateProgressButton(theme) {}

inline fun ViewManager.indeterminateProgressButton(theme: Int = 0, init: IndeterminateProgressButton.() -> Unit): IndeterminateProgressButton {
    return ankoView({ ctx -> IndeterminateProgressButton(ctx) }, theme = theme) { init() }
}
