/*
 * Builds the now-playing screen with Anko's layout DSL: a tabbed ViewPager over the upper area and
 * a fixed-height control panel pinned to the bottom, holding rewind, forward, stop, play and skip
 * buttons, a SeekBar and two time labels. createView stores each control in a lateinit field, so
 * the activity may read those fields only after createView has run; reading one earlier throws.
 * Clicks go either to the owning NowPlayingActivity or to AnansiApp's mediaService, and the
 * SeekBar reports its changes to the activity.
 */
package com.bravebex.android.activity

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.dd.morphingbutton.MorphingButton
import com.dd.morphingbutton.impl.IndeterminateProgressButton
import com.bravebex.android.R
import com.bravebex.android.activity.base.getAttrColor
import com.bravebex.android.activity.base.getResourceFloat
import com.bravebex.android.model.AnansiApp

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.above
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.seekBar
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.support.v4.pagerTabStrip
import org.jetbrains.anko.support.v4.viewPager

class NowPlayingActivityUI : AnkoComponent<NowPlayingActivity> {
  lateinit var pager : ViewPager
  lateinit var playButton : IndeterminateProgressButton
  lateinit var skipButton : MorphingButton
  lateinit var stopButton : MorphingButton

  lateinit var revButton : ImageButton
  lateinit var fwdButton : ImageButton

  lateinit var progress : SeekBar
  lateinit var currentTime : TextView
  lateinit var totalTime : TextView

  override fun createView(ui: AnkoContext<NowPlayingActivity>): View = with(ui) {
    // Both calls use safe calls, so an activity without a support action bar simply gets no up
    // button.
    ui.owner.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    ui.owner.supportActionBar?.setHomeButtonEnabled(true)
    relativeLayout {
      pager = viewPager {
        id = View.generateViewId()
        pagerTabStrip {
          backgroundColor = getAttrColor(R.attr.colorPrimaryDark,ctx)
          setTextColor(getAttrColor(R.attr.colorTextDarkBackground, ctx))
          topPadding = dip(4)
          bottomPadding = dip(4)
        }.lparams {
          width = matchParent
          height = wrapContent
          gravity = Gravity.TOP
          // Marking the tab strip as decor makes the ViewPager lay it out as a fixed header at the
          // top instead of treating it as a page.
          isDecor = true
        }
      }.lparams {
        // Leaves room for the control panel pinned to the bottom, so the pages are not drawn
        // under it.
        bottomMargin = dip(BIGPLAYER_HEIGHT)
      }

      relativeLayout {
        revButton = imageButton {
          // Clearing the background leaves only the icon, without the default button frame.
          backgroundResource = 0
          imageResource = R.drawable.icon_skip_rev
          adjustViewBounds = true
          cropToPadding = false
          scaleType = ImageView.ScaleType.FIT_CENTER
          // Rewind passes -10 and forward passes 30 to the same activity method, so the two jumps
          // differ in size as well as direction.
          onClick { ui.owner.setPosition(-10) }
        }.lparams {
          width = dip(BIGPLAYER_SKIP_BUTTON_SIZE)
          height = dip(BIGPLAYER_SKIP_BUTTON_SIZE)
          alignParentLeft()
          alignParentTop()
        }

        fwdButton = imageButton {
          backgroundResource = 0
          imageResource = R.drawable.icon_skip_fwd
          adjustViewBounds = true
          cropToPadding = false
          scaleType = ImageView.ScaleType.FIT_CENTER
          onClick { ui.owner.setPosition(30) }
        }.lparams {
          width = dip(BIGPLAYER_SKIP_BUTTON_SIZE)
          height = dip(BIGPLAYER_SKIP_BUTTON_SIZE)
          alignParentRight()
          alignParentTop()
        }

        linearLayout {
          // theme = 0 creates the custom button without wrapping its context in an extra theme.
          stopButton = ankoView({ MorphingButton(it) }, theme = 0) {
            onClick {
              // Reset runs only after the user confirms with Yes. If mediaService is null, the
              // dialog still closes and nothing is reset.
              alert("Clear queue and stop playback?") {
                positiveButton("Yes") {
                  AnansiApp.instance.mediaService?.reset()
                  it.dismiss()
                }
                negativeButton("Cancel") { it.dismiss() }
              }.show()
            }
          }.lparams(width = dip(BIGPLAYER_BUTTON_SMALL_SIZE), height = dip(BIGPLAYER_BUTTON_SMALL_SIZE)){
            rightMargin = dip(10)
          }

          playButton = ankoView({ IndeterminateProgressButton(it) }, theme = 0) {
            // A null mediaService turns this click, and the skip click below, into a no-op.
            onClick { AnansiApp.instance.mediaService?.togglePause() }
          }.lparams(height = dip(BIGPLAYER_BUTTON_SIZE), width = dip(BIGPLAYER_BUTTON_SIZE))

          skipButton = ankoView({ MorphingButton(it) }, theme = 0) {
            onClick { AnansiApp.instance.mediaService?.playNextEpisode() }
          }.lparams(height = dip(BIGPLAYER_BUTTON_SMALL_SIZE), width = dip(BIGPLAYER_BUTTON_SMALL_SIZE)) {
            leftMargin = dip(10)
          }


        }.lparams{
          // This row sits centered at the top between the rewind and forward buttons, which are
          // pinned to the left and right corners.
          width = wrapContent
          height = wrapContent
          alignParentTop()
          centerHorizontally()
        }

        progress = seekBar {
          // The SeekBar needs an id because both time labels position themselves with
          // above(progress), and a RelativeLayout resolves that rule by view id.
          id = View.generateViewId()
          // The owning activity is the change listener, so seek gestures are handled there and not
          // in this class.
          setOnSeekBarChangeListener(ui.owner)
        }.lparams(width = matchParent) {
          alignParentBottom()
          bottomMargin = dip(10)
        }

        currentTime = textView() {
          textSize = getResourceFloat(R.dimen.textSmall, ctx)
          textColor = getAttrColor(R.attr.colorTextDarkBackground, ctx)
          typeface = Typeface.MONOSPACE
          // The placeholder stays until the activity writes a real time into the label.
          text = NO_TIME_INDICATOR
        }.lparams(){
          alignParentLeft()
          above(progress)
          leftMargin = dip(10)
          bottomMargin = dip(10)
        }

        totalTime = textView() {
          textSize = getResourceFloat(R.dimen.textSmall, ctx)
          textColor = getAttrColor(R.attr.colorTextDarkBackground, ctx)
          typeface = Typeface.MONOSPACE
          text = NO_TIME_INDICATOR
        }.lparams(){
          alignParentRight()
          above(progress)
          rightMargin = dip(10)
          bottomMargin = dip(10)
        }

        // Uses the same colour as the tab strip, so the header and the panel match.
        backgroundColor = getAttrColor(R.attr.colorPrimaryDark, ctx)
        padding = dip(10)

      }.lparams(height = dip(BIGPLAYER_HEIGHT), width = matchParent) {
        // Pinned to the bottom at BIGPLAYER_HEIGHT, which must equal the pager's bottomMargin. If
        // the two values differ, the pages either overlap the panel or leave a gap above it.
        alignParentBottom()
      }
    }
  }
}
