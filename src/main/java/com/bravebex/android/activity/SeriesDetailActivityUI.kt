/*
 * Builds the series detail screen with Anko: a cover image next to a bold title and labelled
 * genre, year and added-date rows, then an episode-count header and the owner's episode list, all
 * placed above a mini player. The image and value views are kept in lateinit fields so the owning
 * activity can fill them in after createView returns. The list reads owner.episodesAdapter while
 * the view is built, so that adapter must exist before createView runs.
 */
package com.bravebex.android.activity

import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.android.R
import com.bravebex.android.activity.base.getAttrColor
import com.bravebex.android.activity.base.getResourceFloat
import com.bravebex.android.activity.components.MiniPlayerView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.sp
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * The layout holds no data itself; the activity writes text and images into the views exposed by
 * the fields below.
 */
class SeriesDetailActivityUI : AnkoComponent<SeriesDetailActivity> {
    /**
     * These fields are assigned only inside createView, so reading any of them before createView
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var image: ImageView
    lateinit var title: TextView
    lateinit var genres: TextView
    lateinit var years: TextView
    lateinit var dateAdded: TextView
    lateinit var episodes: TextView

    override fun createView(ui: AnkoContext<SeriesDetailActivity>): View = with(ui) {

        // Safe calls mean that an activity without a support action bar simply gets no Up button,
        // and no crash.
        ui.owner.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        ui.owner.supportActionBar?.setHomeButtonEnabled(true)

        relativeLayout {
            // The mini player is added first, so the details below can be placed above it.
            val miniPlayer = ankoView({ MiniPlayerView().createView(AnkoContext.create(it)) }, theme = 0) {}

            // This wrapper holds all the series details, and the lparams at its end keep it from
            // overlapping the mini player.
            relativeLayout {

                verticalLayout {

                    verticalLayout {

                        linearLayout {
                            image = imageView {
                                imageResource = R.mipmap.default_cover_small
                                scaleType = ImageView.ScaleType.CENTER_CROP
                            }.lparams(wrapContent, wrapContent) {
                                // The wrapContent values passed to lparams are replaced here, so
                                // the cover is always a fixed 120 by 120 dp square cropped to fit.
                                width = dip(120)
                                height = dip(120)
                            }
                            verticalLayout {
                                padding = dip(10)
                                // All three labels share this width, so the values start in one
                                // column; sp is used so the column grows with the user's font
                                // scale along with the label text.
                                val columnWidth = sp(65)

                                // A long title stays on one line and is cut with an ellipsis at
                                // its end rather than pushing the rows below down.
                                title = textView() {
                                    textSize = getResourceFloat(R.dimen.textMedium, ui.ctx)
                                    singleLine = true
                                    typeface = Typeface.DEFAULT_BOLD
                                    ellipsize = TextUtils.TruncateAt.END
                                }
                                linearLayout() {
                                    textView() {
                                        textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
                                        singleLine = true
                                        text = "Genres:"
                                    }.lparams(width=columnWidth, height=wrapContent)
                                    // Unlike the title, the value views set no ellipsize, so a
                                    // value too long for one line is just clipped.
                                    genres = textView() {
                                        textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
                                        singleLine = true
                                    }
                                }
                                linearLayout() {
                                    textView() {
                                        textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
                                        singleLine = true
                                        text = "Years:"
                                    }.lparams(width=columnWidth, height=wrapContent)
                                    years = textView() {
                                        textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
                                        singleLine = true
                                    }
                                }
                                linearLayout() {
                                    textView() {
                                        textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
                                        singleLine = true
                                        text = "Added:"
                                    }.lparams(width=columnWidth, height=wrapContent)
                                    dateAdded = textView() {
                                        textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
                                        singleLine = true
                                    }
                                }
                            }

                        }

                        // The header colours are read from theme attributes once, when the view is
                        // built, so they follow whichever theme the activity uses.
                        episodes = textView() {
                            textSize = getResourceFloat(R.dimen.textSmall, ui.ctx)
                            padding = dip(10)
                            typeface = Typeface.DEFAULT_BOLD
                            backgroundColor = getAttrColor(R.attr.colorPrimaryDark, ui.ctx)
                            textColor = getAttrColor(R.attr.colorTextDarkBackground, ui.ctx)
                        }
                        // The adapter is read from the owner a single time, so updates to the list
                        // must go through that same adapter object instead of a newly assigned
                        // one.
                        listView() {
                            adapter = owner.episodesAdapter
                            isFastScrollEnabled = true
                        }.lparams(matchParent, wrapContent)
                    }

                    // Layout params for this column are applied from inside its own block
                    this.lparams {
                        // The column fills its wrapper, which leaves the list to take whatever
                        // height remains below the header rows.
                        width = matchParent
                        height = matchParent
                    }
                }
            }.lparams {
                // Anko's above rule points at miniPlayer by its view id, so the mini player view
                // needs an id for this placement to work.
                above(miniPlayer)
            }
        }
    }
}
