/*
 * Supplies episode rows to SeriesDetailActivity, optionally narrowed by a case-insensitive title
 * substring. Every position-based method indexes into the filtered list, so positions always refer
 * to filtered order.
 */
package com.bravebex.android.activity

import com.bravebex.android.activity.components.EpisodeListViewAdapter
import com.bravebex.android.mediaservice.model.EpisodeInfo

public class EpisodesAdapter(val activity: SeriesDetailActivity): EpisodeListViewAdapter() {
    private var _filter: String? = null

    public var episodes: List<EpisodeInfo> = listOf()

    public fun setFilter(filter: String?) {
        _filter = filter
        // Replacing episodes does not notify the list, but changing the filter does.
        notifyDataSetChanged()
    }

    /**
     * The list is recomputed on every call. A null filter keeps all episodes, and the filter
     * "PART" keeps "Part One".
     */
    private fun getFiltered(): List<EpisodeInfo> = if (_filter != null) episodes.filter { it.episode.title.lowercase().contains(_filter!!.lowercase()) } else episodes

    override fun getFirstLine(position: Int): String {
        val item = getFiltered()[position]

        return item.episode.title
    }

    override fun getSecondLine(position: Int): String {
        val item = getFiltered()[position]

        // The duration is shown alone when dateAired is null. Otherwise the air date is appended
        // in parentheses.
        return if (item.dateAired != null) "${item.duration} (${item.dateAired})" else item.duration
    }

    override fun onItemClick(position: Int) {
        activity.episodeClicked(getFiltered()[position])
    }

    override fun getItem(position: Int): Any = getFiltered()[position]

    override fun getCount() = getFiltered().size
}
