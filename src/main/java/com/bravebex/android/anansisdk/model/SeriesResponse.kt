package com.bravebex.android.anansisdk.model

import java.util.Date

/**
 * episodes is the episode count; episodeList is only filled when one series is fetched.
 */
data class SeriesResponse(
    val slug: String,
    val title: String,
    val dateAdded: Date,
    val genre: List<String>,
    val minYear: Int,
    val maxYear: Int,
    val episodes: Int,
    val description: String?,
    val favorite: Boolean,
    val episodeList: List<EpisodeResponse>?
)
