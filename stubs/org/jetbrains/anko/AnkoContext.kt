// Stand-in for the Anko library (org.jetbrains.anko), written from this project's calls: components and their contexts.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

interface AnkoComponent<T> {
    fun createView(ui: AnkoContext<T>): View
}

/** Views built on this context go to the owner's view group (delegate) or are only kept (plain). */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T

    companion object {
        fun create(ctx: Context): AnkoContext<Context> = AnkoContextImpl(ctx, ctx)
        fun <T> create(ctx: Context, owner: T): AnkoContext<T> = AnkoContextImpl(ctx, owner)
        fun <T : ViewGroup> createDelegate(owner: T): AnkoContext<T> = AnkoContextImpl(owner.context, owner, owner)
    }
}

class AnkoContextImpl<T>(override val ctx: Context, override val owner: T, private val parent: ViewGroup? = null) : AnkoContext<T> {
    internal var view: View? = null

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        this.view = view
        when {
            parent == null -> params?.let { view.layoutParams = it }
            params == null -> parent.addView(view)
            else -> parent.addView(view, params)
        }
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        if (parent == null) view.layoutParams = params else parent.updateViewLayout(view, params)
    }

    override fun removeView(view: View) {
        if (this.view === view) this.view = null
        parent?.removeView(view)
    }
}

/** Builds the component's view with the activity as owner and makes it the activity's content. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> AnkoComponent<T>.setContentView(activity: Activity): View =
    createView(AnkoContext.create(activity, activity as T)).also { activity.setContentView(it) }

val Context.ctx: Context
    get() = this
