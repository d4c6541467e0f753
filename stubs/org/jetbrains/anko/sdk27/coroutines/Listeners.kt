// Stand-in for the Anko library (org.jetbrains.anko.sdk27.coroutines), written from this project's calls:
// listeners whose handlers run on the main thread when the event happens.
package org.jetbrains.anko.sdk27.coroutines

import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

fun View.onClick(handler: (View?) -> Unit) = setOnClickListener { handler(it) }

/** The long click is consumed only with returnValue true; otherwise a click follows it on release. */
fun View.onLongClick(returnValue: Boolean = false, handler: (View?) -> Unit) = setOnLongClickListener { handler(it); returnValue }

fun TextView.onEditorAction(handler: (TextView?, Int, KeyEvent?) -> Unit) =
    setOnEditorActionListener { v, actionId, event -> handler(v, actionId, event); false }

fun CompoundButton.onCheckedChange(handler: (CompoundButton?, Boolean) -> Unit) =
    setOnCheckedChangeListener { button, isChecked -> handler(button, isChecked) }

class AttachStateChangeHandlers : View.OnAttachStateChangeListener {
    private var attached: ((View) -> Unit)? = null
    private var detached: ((View) -> Unit)? = null

    fun onViewAttachedToWindow(handler: (View) -> Unit) {
        attached = handler
    }

    fun onViewDetachedFromWindow(handler: (View) -> Unit) {
        detached = handler
    }

    override fun onViewAttachedToWindow(v: View) {
        attached?.invoke(v)
    }

    override fun onViewDetachedFromWindow(v: View) {
        detached?.invoke(v)
    }
}

fun View.onAttachStateChangeListener(init: AttachStateChangeHandlers.() -> Unit) =
    addOnAttachStateChangeListener(AttachStateChangeHandlers().apply(init))
