package com.bravebex.android.activity.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.MediaEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.selector

/**
 * The Episode Queue page of the Now Playing screen. Tapping a queued episode offers to skip to it,
 * remove it or report it.
 */
class UpNextFragment : Fragment() {
  // Created with the fragment, so it is ready when UpNextFragmentUI reads it.
  val upNextAdapter = UpNextAdapter(this)

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return UpNextFragmentUI().createView(AnkoContext.create(requireContext(), this))
  }

  override fun onResume() {
    super.onResume()
    // Registered only while resumed; the refresh below catches up on changes made meanwhile.
    EventBus.getDefault().register(this)
    upNextAdapter.notifyDataSetChanged()
  }

  override fun onPause() {
    super.onPause()
    EventBus.getDefault().unregister(this)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMediaEvent(event: MediaEvent) = upNextAdapter.notifyDataSetChanged()

  fun episodeClicked(info: EpisodeInfo) {
    val mediaService = AnansiApp.instance.mediaService ?: return
    val options = mutableListOf<Pair<String, () -> Unit>>()
    // The episode at the top is already the current one, so skipping to it is not offered.
    if (info != mediaService.currentEpisode) {
      options.add("Skip to Episode" to { mediaService.skipToEpisode(info) })
    }
    options.add("Remove from Queue" to { mediaService.dequeueEpisode(info) })
    options.add("Report Problem with Episode" to {
      upNextAdapter.reportEpisodeProblem(requireContext(), info.series.slug, info.episode.slug)
    })

    requireContext().selector(info.episode.title, options.map { it.first }) { _, i ->
      options[i].second()
    }
  }
}
