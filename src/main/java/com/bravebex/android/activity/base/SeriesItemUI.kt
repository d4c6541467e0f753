/*
 * Builds one series grid cell in code with Anko. The cell is a square frame holding a hidden
 * progress bar, a cover image, a bold name strip, a details strip and a transparent button, added
 * in that order. While the tree is built, each view is captured in a local delegate. The views are
 * then packed into a SeriesAdapter.ViewHolder and stored as the root's tag, so an adapter can
 * reach them without lookups.
 */
package com.bravebex.android.activity.base

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bravebex.android.R
import kotlin.properties.Delegates
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class SeriesItemUI : AnkoComponent<ViewGroup> {

    class SquareFrameLayout : FrameLayout {
        constructor(context: Context) : super(context)

        // Measures the height with the width spec so the layout is always square
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // With an exact width spec of 300px, both dimensions are measured against it, giving
            // 300x300 whatever height the parent offered.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }

    /**
     * Lets SquareFrameLayout be used inside the Anko DSL like built-in layouts; the default theme
     * of 0 applies no theme override.
     */
    inline fun ViewManager.squareFrameLayout(theme: Int = 0, init: SquareFrameLayout.() -> Unit): SquareFrameLayout {
        return ankoView({ SquareFrameLayout(it) }, theme, init)
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        // These are assigned inside the builder lambdas; reading any of them before its assignment
        // throws IllegalStateException, so the tag can only be built after the whole block runs.
        var image: ImageView by Delegates.notNull()
        var name: TextView by Delegates.notNull()
        var details: TextView by Delegates.notNull()
        var btn: Button by Delegates.notNull()
        var progress: ProgressBar by Delegates.notNull()

        return ui.squareFrameLayout {
            padding = dip(3)
            progress = progressBar {
                // Starts hidden; other code must switch it on through the holder.
                visibility = View.GONE
            }
            image = imageView {
                imageResource = R.mipmap.default_cover_small
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // Each text strip gets its own RelativeLayout sized to fill the whole cell, so the two
            // strips overlay the image independently.
            relativeLayout {
                name = textView {
                    textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
                    padding = dip(3)
                    leftPadding = dip(6)
                    backgroundColor = resources.getColor(R.color.darkenedBackground)
                    typeface = Typeface.DEFAULT_BOLD
                    textColor = getAttrColor(R.attr.colorTextDarkBackground, ui.ctx)
                    setShadowLayer(4F, 2F, 2F, Color.BLACK)
                }.lparams {
                    gravity = Gravity.TOP
                    width = matchParent
                    height = wrapContent
                }
                lparams(width = matchParent, height = matchParent)
            }
            relativeLayout {
                details = textView {
                    textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
                    padding = dip(3)
                    leftPadding = dip(6)
                    backgroundColor = resources.getColor(R.color.darkenedBackground)
                    textColor = getAttrColor(R.attr.colorTextDarkBackground, ui.ctx)
                    setShadowLayer(4F, 2F, 2F, Color.BLACK)
                }.lparams {
                    gravity = Gravity.BOTTOM
                    width = matchParent
                    height = wrapContent
                }
                lparams(width = matchParent, height = matchParent)
            }
            // Added last, so the frame draws it above every other child; selectableItemBackground
            // gives it the theme's press feedback.
            btn = button {
                setBackgroundColor(Color.TRANSPARENT)
                backgroundResource = getAttrResource(R.attr.selectableItemBackground, ui.ctx)
            }
        }.apply {
            // Arguments must follow the ViewHolder constructor order: root, image, name, details,
            // button, progress.
            tag = SeriesAdapter.ViewHolder(this, image, name, details, btn, progress)
        }
    }
}
