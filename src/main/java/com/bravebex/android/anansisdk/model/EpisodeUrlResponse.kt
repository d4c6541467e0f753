/*
 * Reply from getEpisodeUrl; url and expires are nullable, but needSubscription is not.
 */
package com.bravebex.android.anansisdk.model

import java.util.Date

data class EpisodeUrlResponse(
    val url: String?,
    val expires: Date?,
    val needSubscription: Boolean)
