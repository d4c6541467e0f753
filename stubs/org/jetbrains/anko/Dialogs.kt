// Stand-in for the Anko library (org.jetbrains.anko), written from this project's calls: dialogs and toasts.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.ViewManager
import android.widget.Toast

/** Collects an alert dialog's parts; show() builds and shows it. */
class AlertBuilder(val ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    var message: CharSequence? = null
        @JvmName("putMessage") set(value) {
            field = value
            builder.setMessage(value)
        }

    fun setTitle(title: CharSequence) {
        builder.setTitle(title)
    }

    fun setMessage(message: CharSequence) {
        this.message = message
    }

    fun positiveButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun neutralPressed(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setNeutralButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun onCancelled(handler: (DialogInterface) -> Unit) {
        builder.setOnCancelListener { handler(it) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence? = null, init: AlertBuilder.() -> Unit = {}): AlertBuilder =
    AlertBuilder(this).apply {
        if (message != null) this.message = message
        init()
    }

fun AnkoContext<*>.alert(message: CharSequence? = null, init: AlertBuilder.() -> Unit = {}): AlertBuilder = ctx.alert(message, init)

fun AlertBuilder.okButton(onClicked: (DialogInterface) -> Unit) = positiveButton(android.R.string.ok, onClicked)

/** The views built in dsl become the dialog's content. */
fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    val context = AnkoContextImpl(ctx, ctx)
    context.dsl()
    builder.setView(context.view)
}

/** Shows a list dialog; onClick gets the picked item's index. */
fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }.show()
}

/** Builds (does not show) a spinner dialog with the message. */
fun Context.indeterminateProgressDialog(message: CharSequence, init: ProgressDialog.() -> Unit = {}): ProgressDialog =
    ProgressDialog(this).apply {
        // Unlike Anko, whose indeterminateProgressDialog also calls show() on the new dialog, this
        // stub only builds it, so the caller has to show it.
        isIndeterminate = true
        setMessage(message)
        init()
    }

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
