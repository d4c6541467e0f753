/*
 * Builds the current-episode screen in code with the Anko DSL: a cover image filling a
 * RelativeLayout, with a darkened text panel pinned to the top for episode and series titles and
 * another pinned to the bottom for air date and genres. Each view is kept in a lateinit field so
 * CurrentEpisodeFragment can fill and show or hide it later, which means the fields may only be
 * read after createView has run. Text sizes and colors come from dimension resources and theme
 * attributes read through helper functions.
 */
package com.bravebex.android.activity.components

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bravebex.android.R
import com.bravebex.android.activity.base.getAttrColor
import com.bravebex.android.activity.base.getResourceFloat

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class CurrentEpisodeFragmentUI : AnkoComponent<Fragment> {
  lateinit var image: ImageView
  /**
   * The two panel containers are toggled as a whole, so hiding one hides every text view inside
   * it.
   */
  lateinit var topInfo: View
  lateinit var bottomInfo: View
  lateinit var episode: TextView
  lateinit var series: TextView
  lateinit var airDate: TextView
  lateinit var genres: TextView

  override fun createView(ui: AnkoContext<Fragment>) = with(ui) {
    relativeLayout {
      // Added first, so the RelativeLayout draws it beneath both panels added after it.
      image = imageView {
        // Placeholder cover shown until the fragment loads one for the current series.
        setImageResource(R.mipmap.default_cover)
        // CENTER_CROP fills the whole area, cropping the image edges rather than leaving empty
        // bands.
        scaleType = ImageView.ScaleType.CENTER_CROP
      }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.MATCH_PARENT)

      topInfo = verticalLayout {
        // Dark backing behind the text keeps it readable over any cover.
        backgroundColor = resources.getColor(R.color.darkenedBackground)
        padding = dip(10)

        episode = textView {
          // The float from the dimension resource goes to TextView's textSize setter, which reads
          // it as scaled pixels.
          textSize = getResourceFloat(R.dimen.textLarge, ui.ctx)
          textColor = getAttrColor(R.attr.colorTextDarkBackground, ui.ctx)
          // Black shadow with radius 4 and offset 2,2 adds further contrast against the cover.
          setShadowLayer(4.0f, 2.0f, 2.0f, Color.BLACK)
          typeface = Typeface.DEFAULT_BOLD
          // Centering works because the view spans the full width through MATCH_PARENT.
          textAlignment = View.TEXT_ALIGNMENT_CENTER
          padding = dip(5)
        }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.WRAP_CONTENT)

        series = textView {
          textSize = getResourceFloat(R.dimen.textMedium, ui.ctx)
          textColor = getAttrColor(R.attr.colorTextDarkBackground, ui.ctx)
          setShadowLayer(4.0f, 2.0f, 2.0f, Color.BLACK)
          typeface = Typeface.DEFAULT_BOLD
          textAlignment = View.TEXT_ALIGNMENT_CENTER
          padding = dip(5)
        }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.WRAP_CONTENT)
      }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) { alignParentTop() }
      gravity = Gravity.START or Gravity.TOP

      bottomInfo = verticalLayout {
        backgroundColor = resources.getColor(R.color.darkenedBackground)
        padding = dip(10)

        // Unlike the top panel, these rows have no lparams call and no center alignment, so the
        // vertical layout's defaults apply.
        airDate = textView {
          textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
          textColor = getAttrColor(R.attr.colorTextDarkBackground, ui.ctx)
          setShadowLayer(4.0f, 2.0f, 2.0f, Color.BLACK)
          padding = dip(5)
        }

        genres = textView {
          textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
          textColor = getAttrColor(R.attr.colorTextDarkBackground, ui.ctx)
          setShadowLayer(4.0f, 2.0f, 2.0f, Color.BLACK)
          padding = dip(5)
        }
      }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) { alignParentBottom() }
      gravity = Gravity.END or Gravity.BOTTOM
    }
  }
}
