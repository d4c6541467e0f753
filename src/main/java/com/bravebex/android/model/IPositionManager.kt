/*
 * Contract for storing playback positions per episode and resetting a series through callbacks;
 * AnansiApp.onCreate calls initialize at startup.
 */
package com.bravebex.android.model

import com.bravebex.android.anansisdk.model.SeriesResponse
import com.bravebex.android.mediaservice.model.EpisodeInfo

interface IPositionManager {
    fun setPosition(info: EpisodeInfo, position: Int)
    fun getPosition(info: EpisodeInfo, exact: Boolean = false): Int
    fun resetSeries(series: String,
                    done: (SeriesResponse) -> Unit, error: (Throwable) -> Unit)
    fun initialize()
}
