// Stand-in for the Anko library (org.jetbrains.anko.design), written from this project's calls.
@file:Suppress("ClassName")

package org.jetbrains.anko.design

import android.content.Context
import android.view.View
import android.view.ViewManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.wrapContent

open class _CoordinatorLayout(ctx: Context) : CoordinatorLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: CoordinatorLayout.LayoutParams.() -> Unit = {}): T {
        this.layoutParams = CoordinatorLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/**
 * There is no theme argument here, and ankoView always gets 0, while Anko's coordinatorLayout
 * accepts a theme.
 */
fun ViewManager.coordinatorLayout(init: _CoordinatorLayout.() -> Unit = {}): CoordinatorLayout =
    ankoView({ _CoordinatorLayout(it) }, 0, init)

fun ViewManager.floatingActionButton(init: FloatingActionButton.() -> Unit = {}): FloatingActionButton =
    ankoView({ FloatingActionButton(it) }, 0, init)
