// Stand-in for the Anko library (org.jetbrains.anko.internals), written from this project's calls.
package org.jetbrains.anko.internals

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext

object AnkoInternals {
    /**
     * A manager that is neither a ViewGroup nor an AnkoContext fails here with a
     * ClassCastException; Anko throws its own AnkoException instead.
     */
    fun getContext(manager: ViewManager): Context =
        (manager as? ViewGroup)?.context ?: (manager as AnkoContext<*>).ctx

    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
        if (theme != 0) ContextThemeWrapper(ctx, theme) else ctx

    fun addView(manager: ViewManager, view: View) {
        if (manager is ViewGroup) manager.addView(view) else manager.addView(view, null)
    }
}
