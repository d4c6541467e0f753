/*
 * Builds the mini player bar with Anko: a cover image on the left, episode and series titles in
 * the middle and a progress-style play button on the right. The bar takes its content from the
 * app's media service. It refreshes when it is attached to a window and again on every MediaEvent
 * posted to the default EventBus. createView must run first, because it fills the lateinit view
 * fields that updateUi writes to. Attaching registers the component with the bus and detaching
 * unregisters it, so events only reach a bar that is on screen. Tapping the cover or the titles
 * opens NowPlayingActivity, and the button asks the media service to toggle pause.
 */
package com.bravebex.android.activity.components

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.dd.morphingbutton.impl.IndeterminateProgressButton
import com.bravebex.android.R
import com.bravebex.android.activity.NowPlayingActivity
import com.bravebex.android.activity.base.dip2sp
import com.bravebex.android.activity.base.getAttrColor
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.MediaEvent
import com.squareup.picasso.Picasso

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.sdk27.coroutines.onAttachStateChangeListener
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Overload for callers that need no init block; it passes an empty lambda to the full builder
 * below.
 */
inline fun ViewManager.miniPlayerView(theme: Int = 0) = miniPlayerView(theme) {}

/**
 * The component is created before ankoView so the init block can receive it along with the built
 * view, for example to call updateUi later.
 */
inline fun ViewManager.miniPlayerView(theme: Int = 0, init: View.(MiniPlayerView) -> Unit): View {
    val miniPlayer = MiniPlayerView()
    return ankoView({ ctx -> miniPlayer.createView(AnkoContext.create(ctx)) }, theme = theme) { init(miniPlayer) }
}

/**
 * Height in dip of the whole bar, applied in createView's outer lparams.
 */
const val MINIPLAYER_HEIGHT = 65
/**
 * Size handed to updatePlayButton on each refresh; the button's own layout params use a fixed 65
 * dip instead.
 */
const val MINIPLAYER_BUTTON_SIZE = 50

class MiniPlayerView : AnkoComponent<Context> {
    private lateinit var episodeName: TextView
    private lateinit var seriesName: TextView
    private lateinit var image: ImageView
    private lateinit var playButton: IndeterminateProgressButton
    /**
     * Slug of the series whose cover was last requested. It stops repeated events from reloading
     * the same cover, and it is reset to null when there is no episode so the next one always
     * loads.
     */
    private var _loadedSeries: String? = null
    private lateinit var _mainView: View
    private var ankoContext: AnkoContext<*>? = null

    /**
     * Delivered on the main thread because the handler touches views; it only fires between attach
     * and detach.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMediaEvent(event: MediaEvent) {
        updateUi()
    }

    /**
     * Needs createView to have run first, because the view fields are lateinit. With no media
     * service there is no episode, so the bar is hidden.
     */
    fun updateUi() {
        // Null either when there is no media service or when nothing is playing, and both cases
        // hide the bar.
        val episode = AnansiApp.instance.mediaService?.currentEpisode
        updatePlayButton(playButton, MINIPLAYER_BUTTON_SIZE)
        if (episode != null) {
            episodeName.text = episode.episode.title
            // For a series titled S with dateAired D, the text is "S (D)"; with no date it is just
            // S.
            seriesName.text = if (episode.dateAired != null) "${episode.series.title} (${episode.dateAired})" else episode.series.title

            // Two events for the same series give one Picasso load; switching series loads the new
            // cover.
            if(_loadedSeries != episode.series.slug) {
                _loadedSeries = episode.series.slug
                // Picasso loads asynchronously into the image view and shows the bundled default
                // cover if the load fails.
                Picasso.get().load("http://assets.covers.example/cover-small/${episode.series.slug}.jpg").error(R.mipmap.default_cover_small).into(image)
            }

            _mainView.visibility = View.VISIBLE
        }
        else {
            // GONE takes the bar out of layout. Clearing the texts and the image keeps stale
            // content from flashing when the bar becomes visible again.
            _mainView.visibility = View.GONE
            _loadedSeries = null
            episodeName.text = null
            seriesName.text = null
            image.setImageResource(android.R.color.transparent)
        }
    }
    private fun openNowPlaying(ctx: Context) {
        ctx.startActivity(Intent(ctx, NowPlayingActivity::class.java))
    }
    override fun createView(ui: AnkoContext<Context>): View {
        ankoContext = ui
        with(ui) {
            _mainView = relativeLayout {
                id = View.generateViewId()

                image = imageView {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    onClick {
                        openNowPlaying(ctx)
                    }
                }.lparams {
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    width = dip(65)
                    height = dip(65)
                }

                // The 65 dip side margins keep the titles between the 65 dip cover and the 65 dip
                // button.
                verticalLayout {
                    episodeName = textView {
                        textSize = dip2sp(18f, ctx)
                        textColor = getAttrColor(R.attr.colorTextDarkBackground, ctx)
                        typeface = Typeface.DEFAULT_BOLD
                        singleLine = true
                        setHorizontalFadingEdgeEnabled(true)
                    }
                    seriesName = textView {
                        textSize = dip2sp(14f, ctx)
                        textColor = getAttrColor(R.attr.colorTextDarkBackground, ctx)
                        singleLine = true
                        setHorizontalFadingEdgeEnabled(true)
                    }

                    topPadding = dip(9)
                    leftPadding = dip(10)

                    onClick {
                        openNowPlaying(ctx)
                    }
                }.lparams {
                    leftMargin = dip(65)
                    rightMargin = dip(65)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    width = matchParent
                    height = matchParent
                }

                playButton = ankoView({ IndeterminateProgressButton(it) }, theme = 0) {
                    onClick {
                        val mediaService = AnansiApp.instance.mediaService
                        mediaService?.togglePause()
                    }
                }.lparams {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                    width = dip(65)
                    height = dip(65)
                }

                rightPadding = dip(10)
                backgroundColor = getAttrColor(R.attr.colorPrimaryDark, ctx)
                gravity = Gravity.CENTER_VERTICAL
                // With no receiver, these params apply to the bar itself and pin it to the bottom
                // of its parent.
                lparams {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    width = matchParent
                    height = dip(MINIPLAYER_HEIGHT)
                }
                // updateUi runs before registering, so the bar shows the current state even if no
                // event arrives. Unregistering on detach keeps the bus from calling into a view
                // that is off screen.
                onAttachStateChangeListener {
                    onViewAttachedToWindow {
                        updateUi()
                        EventBus.getDefault().register(this@MiniPlayerView)
                    }
                    onViewDetachedFromWindow {
                        EventBus.getDefault().unregister(this@MiniPlayerView)
                    }
                }
            }
        }
        return _mainView
    }
}
