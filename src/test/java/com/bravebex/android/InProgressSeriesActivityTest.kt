/*
 * Saves positions in two series and expects only the unfinished one in the in-progress grid.
 */
package com.bravebex.android

import com.bravebex.android.activity.InProgressSeriesActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InProgressSeriesActivityTest {
    @Test fun listsSeriesWithUnfinishedEpisodes() {
        signUp()
        savePosition("the-lantern-files", "episode-3", 600)
        // Two seconds short of the second Frontier Marshal episode's length counts as finished, so
        // that series must stay out of the grid; The Lantern Files at 600 seconds must be listed.
        val finished = HostedApp.server.series.first { it.slug == "frontier-marshal" }.episodes[1].length - 2
        savePosition("frontier-marshal", "episode-2", finished)
        val grid = Robolectric.buildActivity(InProgressSeriesActivity::class.java).setup().get().grid
        idleUntil { grid.count == 1 && grid.title(0) == "The Lantern Files" }
    }
}
