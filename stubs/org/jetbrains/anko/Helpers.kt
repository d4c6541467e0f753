// Stand-in for the Anko library (org.jetbrains.anko), written from this project's calls: view properties, dimensions, spans, async.
package org.jetbrains.anko

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.Future

private fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")

var View.padding: Int
    get() = noGetter()
    set(v) = setPadding(v, v, v, v)

var View.leftPadding: Int
    get() = paddingLeft
    set(v) = setPadding(v, paddingTop, paddingRight, paddingBottom)

var View.topPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    set(v) = setPadding(paddingLeft, paddingTop, v, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(v) = setPadding(paddingLeft, paddingTop, paddingRight, v)

var View.backgroundColor: Int
    get() = noGetter()
    set(v) = setBackgroundColor(v)

var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)

/**
 * Reading textColor here gives the current text color; in Anko this property has no getter and
 * reading it throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var TextView.singleLine: Boolean
    get() = isSingleLine
    set(v) = setSingleLine(v)


var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)

var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter()
    set(v) = setMargins(v, v, v, v)

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)

@Suppress("DEPRECATION")
fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()
fun View.sp(value: Int): Int = context.sp(value)

@Suppress("DEPRECATION")
fun Context.px2sp(px: Int): Float = px / resources.displayMetrics.scaledDensity

/** Appends text covered by one span. */
fun SpannableStringBuilder.append(text: CharSequence, span: Any): SpannableStringBuilder =
    append(text, span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

/**
 * A task that throws leaves its exception only in the returned Future; Anko's doAsync by default
 * hands it to a handler that prints the stack trace.
 */
private val asyncExecutor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }

/** Runs task on a background thread. */
fun <T> T.doAsync(task: T.() -> Unit): Future<*> = asyncExecutor.submit(Runnable { task() })
