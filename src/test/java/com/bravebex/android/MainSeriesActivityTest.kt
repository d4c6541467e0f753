/*
 * Walks the main grid through paging, pull-to-refresh and both sort orders, then merges one series
 * straight into the adapter to check its details line. The counts trace the paging: 100 rows after
 * the first load and 117 once the last row is reached, whichever order is chosen.
 */
package com.bravebex.android

import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravebex.android.activity.MainSeriesActivity
import com.bravebex.android.activity.SeriesDetailActivity
import com.bravebex.android.activity.base.SeriesAdapter
import com.bravebex.android.anansisdk.model.SeriesResponse
import com.bravebex.android.model.AnansiApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainSeriesActivityTest {
    @Test fun browsesPagesRefreshesAndSorts() {
        signUp()
        val activity = Robolectric.buildActivity(MainSeriesActivity::class.java).setup().get()
        val grid = activity.grid
        idleUntil { grid.count == 100 && grid.title(0) == "Beyond the Red Star" }
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        (grid.findViewHolderForAdapterPosition(0) as SeriesAdapter.ViewHolder).btn.performClick()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(SeriesDetailActivity::class.java.name, it.component?.className)
            assertEquals("beyond-the-red-star", it.getStringExtra("seriesId"))
            assertEquals("Beyond the Red Star", it.getStringExtra("seriesName"))
        }

        grid.scrollToPosition(99)
        // Reaching position 99 brings in the second page: 100 plus 17 makes 117.
        idleUntil { grid.count == 117 }
        grid.scrollToPosition(116)
        idleUntil { grid.title(116) == "Uncle Fitch and Company" }

        val swipe = activity.window.decorView.all<SwipeRefreshLayout>().first()
        grid.scrollToPosition(0); idleUntil { true }
        swipe.pull()
        // A refresh drops back to the first page of 100, and the spinner must have stopped.
        idleUntil { grid.count == 100 && !swipe.isRefreshing }

        activity.tapMenu(R.id.menu_item_sort)
        pick("Date Added")
        assertTrue(AnansiApp.container.settings.mainSortByDate)
        grid.scrollToPosition(0)
        // Sorting by date changes both ends of the list: the first and last titles differ from the
        // alphabetical ones.
        idleUntil { grid.count == 100 && grid.title(0) == "Radio Playhouse Vol. 105" }
        grid.scrollToPosition(99)
        idleUntil { grid.count == 117 }
        grid.scrollToPosition(116)
        idleUntil { grid.title(116) == "The Lantern Files" }

        activity.tapMenu(R.id.menu_item_sort)
        pick("Alphabetical")
        assertFalse(AnansiApp.container.settings.mainSortByDate)
        grid.scrollToPosition(0)
        idleUntil { grid.count == 100 && grid.title(0) == "Beyond the Red Star" }

        // After the alphabetical reload the grid holds 100 rows, so the merged series lands at
        // position 100. Its details text is expected to be a line break followed by the episode
        // count taken from the response.
        activity.helper.seriesAdapter.merge(arrayOf(SeriesResponse("untold", "Untold", Date(), emptyList(), 1950, 1951, 3, null, false, null)))
        activity.helper.seriesAdapter.notifyDataSetChanged()
        grid.scrollToPosition(100)
        idleUntil { grid.title(100) == "Untold" }
        assertEquals("\n3 episodes", (grid.findViewHolderForAdapterPosition(100) as SeriesAdapter.ViewHolder).details.text.toString())
    }
}
