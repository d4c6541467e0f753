// Stands in for MorphingButton's IndeterminateProgressButton (com.dd.morphingbutton.impl): a
// MorphingButton that can turn into a filled shape with a spinning progress arc.
package com.dd.morphingbutton.impl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import com.dd.morphingbutton.MorphingButton

class IndeterminateProgressButton(context: Context) : MorphingButton(context) {
    private var inProgress = false
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    override fun morph(params: Params) {
        inProgress = false
        super.morph(params)
    }

    /**
     * The duration reaches Params but goes unused, so the button jumps straight to its progress
     * shape, where the library animates toward it.
     */
    fun morphToProgress(color: Int, cornerRadius: Int, width: Int, height: Int, duration: Int, progressColor: Int) {
        super.morph(Params.create().duration(duration).cornerRadius(cornerRadius).width(width).height(height)
                .color(color).colorPressed(color))
        arcPaint.color = progressColor
        inProgress = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!inProgress) return
        val side = minOf(width, height).toFloat()
        val inset = side / 4
        arcPaint.strokeWidth = side / 12
        val start = SystemClock.uptimeMillis() % 1000 * 0.36f
        canvas.drawArc(inset, inset, width - inset, height - inset, start, 270f, false, arcPaint)
        postInvalidateDelayed(50)
    }
}
