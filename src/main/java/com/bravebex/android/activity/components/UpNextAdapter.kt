/*
 * Feeds the up-next list from the app-wide media service, reading titles, items and the count from
 * it on every call instead of keeping its own copy, and passes valid row clicks to the owning
 * fragment.
 */
package com.bravebex.android.activity.components

import com.bravebex.android.model.AnansiApp

class UpNextAdapter(val fragment: UpNextFragment) : EpisodeListViewAdapter() {

	override fun getFirstLine(position: Int): String {
		return AnansiApp.instance.mediaService?.getEpisodeAtIndex(position)?.episode?.title ?: ""
	}

	override fun getSecondLine(position: Int): String {
		return AnansiApp.instance.mediaService?.getEpisodeAtIndex(position)?.series?.title ?: ""
	}

	override fun onItemClick(position: Int) {
		val mediaService = AnansiApp.instance.mediaService
		// With no service, or a position at or past the current count, the list is refreshed
		// instead of forwarding the click.
		if (mediaService != null && position < mediaService.episodeCount) {
			fragment.episodeClicked(mediaService.getEpisodeAtIndex(position))
		} else {
			notifyDataSetChanged()
		}
	}

	override fun getItem(position: Int): Any? {
		return AnansiApp.instance.mediaService!!.getEpisodeAtIndex(position)
	}

	override fun getCount(): Int {
		// Zero rows while the media service is null.
		return AnansiApp.instance.mediaService?.episodeCount ?: 0
	}
}
