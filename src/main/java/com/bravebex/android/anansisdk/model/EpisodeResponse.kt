/*
 * Episode data parsed by Gson; dateAired is non-null, while description, position and dateRecorded
 * may be absent.
 */
package com.bravebex.android.anansisdk.model

import java.util.Date

data class EpisodeResponse(
    val slug: String,
    val title: String,
    val size: Int,
    val length: Int,
    val dateAired: Date,
    val dateSpecificity: Short,
    val description: String?,
    val position: Int?,
    val dateRecorded: Date?
)
