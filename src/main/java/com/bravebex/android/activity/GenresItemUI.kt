/*
 * Builds one genre row in code as a horizontal linear layout with a name text view followed by a
 * count text view. The row is padded and clickable, with the theme's selectable background for
 * touch feedback. While the layout is built, both text views are captured in local delegates. They
 * are then packed with the root into a GenresAdapter.ViewHolder kept in the root's tag, which the
 * adapter's onCreateViewHolder casts back, so that tag must stay set and of that type.
 */
package com.bravebex.android.activity

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bravebex.android.R
import com.bravebex.android.activity.base.getAttrResource
import com.bravebex.android.activity.base.getResourceFloat
import kotlin.properties.Delegates
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import android.view.View

class GenresItemUI() : AnkoComponent<ViewGroup> {

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        // Delegates.notNull throws if either variable is read before it is assigned. Both are
        // assigned inside the layout block before the tag line reads them.
        var name: TextView by Delegates.notNull()
        var count: TextView by Delegates.notNull()

        return with(ui) {

            linearLayout {

                name = textView {
                    textSize = getResourceFloat(R.dimen.textMedium, ui.ctx)
                    maxLines = 1
                }

                count = textView {
                    textSize = getResourceFloat(R.dimen.textMedium, ui.ctx)
                    maxLines = 1
                    gravity = Gravity.END
                    // The count takes the remaining width with matchParent, so gravity END pushes
                    // its text to the row's right edge after the name.
                    layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                }

                isClickable = true
                // The next line replaces this background with the theme's selectable-item
                // drawable, which is what shows touch feedback on the clickable row.
                backgroundColor = Color.TRANSPARENT
                backgroundResource = getAttrResource(R.attr.selectableItemBackground, ui.ctx)

                // dip converts 10 dp to pixels for the screen density; at density 2.0 that is 20
                // px on each side.
                val p = dip(10)
                setPadding(p, p, p, p)

                layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                // read back by GenresAdapter.onCreateViewHolder
                tag = GenresAdapter.ViewHolder(this, name, count)
            }
        }
    }
}
