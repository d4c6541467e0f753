/*
 * Shows the episode the app's media service is currently playing, using views built by
 * CurrentEpisodeFragmentUI. The fragment listens for MediaEvent on the EventBus only between
 * onResume and onPause. Each event, and each resume, runs updateUi, which reads the service and
 * redraws only when the episode's slug differs from _lastEpisode, the one piece of state the event
 * handler and lifecycle methods share.
 */
package com.bravebex.android.activity.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.bravebex.android.R
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.MediaEvent
import com.squareup.picasso.Picasso

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AnkoContext

class CurrentEpisodeFragment : Fragment() {
  private lateinit var _ui: CurrentEpisodeFragmentUI
  /**
   * Slug of the episode last drawn; null both before any draw and after drawing the empty state.
   */
  private var _lastEpisode: String? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _ui = CurrentEpisodeFragmentUI()
    // New views show nothing yet, so the next updateUi fills them even for the same episode.
    _lastEpisode = null
    return _ui.createView(AnkoContext.create(requireContext(), this))
  }

  override fun onResume() {
    super.onResume()
    // Registration must stay paired with the unregister in onPause, since EventBus rejects
    // registering the same subscriber twice.
    EventBus.getDefault().register(this)
    // Events posted while paused were not delivered, so the views are brought up to date here.
    updateUi()
  }

  override fun onPause() {
    super.onPause()
    EventBus.getDefault().unregister(this)
  }

  /**
   * MAIN delivery is required because updateUi writes to views, which only the UI thread may
   * touch.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMediaEvent(event: MediaEvent) = updateUi()

  private fun updateUi() {
    // Without a media service the views are left exactly as they are.
    val mediaService = AnansiApp.instance.mediaService ?: return
    val episode = mediaService.currentEpisode
    // Only refresh the views when the playing episode has changed
    if (_lastEpisode != episode?.episode?.slug) {
      _lastEpisode = episode?.episode?.slug
      when (episode) {
        null -> {
          // No episode: both text panels are hidden, texts cleared, and resource 0 empties the
          // image.
          _ui.topInfo.visibility = View.GONE
          _ui.bottomInfo.visibility = View.GONE
          _ui.episode.text = null
          _ui.series.text = null
          _ui.airDate.text = null
          _ui.genres.text = null
          _ui.image.setImageResource(0)
        }
        else -> {
          _ui.episode.text = episode.episode.title
          _ui.series.text = episode.series.title
          _ui.airDate.text = "Date Aired: ${episode.dateAired}"
          // For genres ["Drama", "Comedy"] this shows "Genres: Drama, Comedy".
          _ui.genres.text = "Genres: ${episode.series.genre.joinToString(", ")}"
          // The cover loads asynchronously, keyed by series slug; if loading fails, the default
          // cover is shown instead.
          Picasso.get()
              .load("http://assets.covers.example/cover/${episode.series.slug}.jpg")
              .error(R.mipmap.default_cover)
              .into(_ui.image)
          _ui.topInfo.visibility = View.VISIBLE
          _ui.bottomInfo.visibility = View.VISIBLE
        }
      }
    }
  }
}
