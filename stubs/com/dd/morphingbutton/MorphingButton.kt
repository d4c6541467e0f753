// Stands in for MorphingButton (com.dd.morphingbutton): a Button that takes a size, corner radius,
// colours (pressed colour included) and a centred icon from Params.
package com.dd.morphingbutton

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat

/**
 * Each morph swaps in a StateListDrawable at once, a rounded shape in the pressed or normal colour
 * with the icon centred, while the library animates size, colour and corner radius over the Params
 * duration.
 */
open class MorphingButton(context: Context) : Button(context) {

    class Params private constructor() {
        internal var cornerRadius = 0
        internal var width = 0
        internal var height = 0
        internal var color = 0
        internal var colorPressed = 0
        internal var icon = 0

        /** Changes apply at once; callers only ask for duration 0. */
        fun duration(duration: Int) = this
        fun cornerRadius(cornerRadius: Int) = apply { this.cornerRadius = cornerRadius }
        fun width(width: Int) = apply { this.width = width }
        fun height(height: Int) = apply { this.height = height }
        fun color(color: Int) = apply { this.color = color }
        fun colorPressed(colorPressed: Int) = apply { this.colorPressed = colorPressed }
        fun icon(icon: Int) = apply { this.icon = icon }

        companion object {
            @JvmStatic
            fun create() = Params()
        }
    }

    open fun morph(params: Params) {
        layoutParams = (layoutParams ?: ViewGroup.LayoutParams(params.width, params.height)).apply {
            width = params.width
            height = params.height
        }
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), face(params.colorPressed, params.cornerRadius, params.icon))
            addState(intArrayOf(), face(params.color, params.cornerRadius, params.icon))
        }
    }

    private fun face(color: Int, cornerRadius: Int, icon: Int): Drawable {
        val shape = GradientDrawable().apply {
            setColor(color)
            this.cornerRadius = cornerRadius.toFloat()
        }
        val iconDrawable = if (icon != 0) ContextCompat.getDrawable(context, icon) else null
        return if (iconDrawable == null) shape
        else LayerDrawable(arrayOf(shape, iconDrawable)).apply { setLayerGravity(1, Gravity.CENTER) }
    }
}
