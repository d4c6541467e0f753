// Stand-in for the Anko library (org.jetbrains.anko), written from this project's calls: layouts and view builders.
@file:Suppress("ClassName")

package org.jetbrains.anko

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.ViewSwitcher
import org.jetbrains.anko.custom.ankoView

const val matchParent: Int = android.view.ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT

// Layouts whose children (or the layout itself, from inside its own block) get layout params of the right type with lparams.
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, weight: Float = 0f,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        this.layoutParams = LinearLayout.LayoutParams(width, height, weight).apply(init)
        return this
    }
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        this.layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _ViewSwitcher(ctx: Context) : ViewSwitcher(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        this.layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/**
 * A view whose id is View.NO_ID is not rejected here, so the rule is added with -1, while Anko
 * throws for a view that has no id.
 */
fun RelativeLayout.LayoutParams.above(view: View) = addRule(RelativeLayout.ABOVE, view.id)
/**
 * Like above, there is no check for a missing id here, while Anko throws for one.
 */
fun RelativeLayout.LayoutParams.leftOf(view: View) = addRule(RelativeLayout.LEFT_OF, view.id)
fun RelativeLayout.LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)
fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.centerHorizontally() = addRule(RelativeLayout.CENTER_HORIZONTAL)
fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)

/**
 * These builders take no theme argument and always pass 0 to ankoView, while Anko's builders
 * accept a theme.
 */
fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = ankoView({ _LinearLayout(it) }, 0, init)

fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)

fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = ankoView({ _RelativeLayout(it) }, 0, init)

fun ViewManager.viewSwitcher(init: _ViewSwitcher.() -> Unit = {}): ViewSwitcher = ankoView({ _ViewSwitcher(it) }, 0, init)

/** Layouts built straight from a context have no parent; the caller places them. */
fun Context.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = AnkoContext.create(this).verticalLayout(init)

fun Context.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = AnkoContext.create(this).relativeLayout(init)

fun ViewManager.textView(init: TextView.() -> Unit = {}): TextView = ankoView({ TextView(it) }, 0, init)

fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit = {}): TextView =
    ankoView({ TextView(it).apply { this.text = text } }, 0, init)

fun ViewManager.button(init: Button.() -> Unit = {}): Button = ankoView({ Button(it) }, 0, init)

fun ViewManager.button(text: CharSequence?, init: Button.() -> Unit = {}): Button =
    ankoView({ Button(it).apply { this.text = text } }, 0, init)

enum class InputConstraints(val inputType: Int) {
    PASSWORD(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
}

fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = ankoView({ EditText(it) }, 0, init)

/** The input type goes on after init, so a `singleLine = true` set there keeps the password masking. */
fun ViewManager.editText(constraints: InputConstraints, init: EditText.() -> Unit = {}): EditText =
    ankoView({ EditText(it) }, 0) { init(); inputType = constraints.inputType }

fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView = ankoView({ ImageView(it) }, 0, init)

fun ViewManager.imageButton(init: ImageButton.() -> Unit = {}): ImageButton = ankoView({ ImageButton(it) }, 0, init)

fun ViewManager.listView(init: ListView.() -> Unit = {}): ListView = ankoView({ ListView(it) }, 0, init)

fun ViewManager.seekBar(init: SeekBar.() -> Unit = {}): SeekBar = ankoView({ SeekBar(it) }, 0, init)

fun ViewManager.switch(init: Switch.() -> Unit = {}): Switch = ankoView({ Switch(it) }, 0, init)

fun ViewManager.progressBar(init: ProgressBar.() -> Unit = {}): ProgressBar = ankoView({ ProgressBar(it) }, 0, init)
