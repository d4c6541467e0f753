package com.bravebex.android.anansisdk.model

import java.util.Date

/**
 * One entry of savePositions. position is in seconds, date is when it was recorded.
 */
data class SavePositionRequest(val series: String, val episode: String, val position: Int, val date: Date)
