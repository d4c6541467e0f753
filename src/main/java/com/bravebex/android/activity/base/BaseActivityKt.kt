@file:JvmName("BaseActivityKt")

package com.bravebex.android.activity.base

import android.content.Context
import android.util.TypedValue
import org.jetbrains.anko.px2sp

const val EXTRA_SERIESNAME = "seriesName"
const val EXTRA_SERIESID = "seriesId"
const val EXTRA_GENRE = "genre"
const val EXTRA_GENREDISPLAY = "genreDisplay"

/**
 * Returns 0 when the attribute does not resolve, which reads as a transparent colour.
 */
fun getAttrColor(attr: Int, ctx: Context): Int {
    val value = TypedValue()
    if (ctx.theme.resolveAttribute(attr, value, true))
        return value.data
    return 0
}

fun getAttrResource(attr: Int, ctx: Context): Int {
    val value = TypedValue()
    if (ctx.theme.resolveAttribute(attr, value, true))
        return value.resourceId
    return 0
}

/**
 * getValue throws Resources.NotFoundException for an unknown id.
 */
fun getResourceFloat(res: Int, ctx: Context): Float {
    val value = TypedValue()
    ctx.resources.getValue(res, value, true)
    return value.float
}

fun dip2sp(dp: Float, ctx: Context): Float {
    // The pixel value is truncated before conversion. For example, 10.3 dp at density 1.5 is 15.45
    // px, truncated to 15, which is 10 sp at font scale 1.
    return ctx.px2sp(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.resources.displayMetrics).toInt())
}
