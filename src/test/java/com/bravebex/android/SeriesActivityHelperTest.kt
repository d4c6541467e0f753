/*
 * Checks the favorites grid's paging helper against the stub server: a load asked for once all
 * listed series are shown sends nothing, while refreshes pick up a favorite added on the server,
 * leaving 3 rows without duplicates.
 */
package com.bravebex.android

import com.bravebex.android.activity.FavoriteSeriesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeriesActivityHelperTest {
    @Test fun stopsAtTheTotalAndLoadsOnePageAtATime() {
        val user = signUp()
        // Favorites are added straight into the server's account under its lock, before the screen
        // opens.
        synchronized(HostedApp.server) { account(user).favorites += listOf("the-shadow-hour", "dust-and-thunder") }
        val activity = Robolectric.buildActivity(FavoriteSeriesActivity::class.java).setup().get()
        val helper = activity.helper
        idleUntil { activity.grid.count == 2 && !helper.isLoading }
        synchronized(HostedApp.server) { account(user).favorites += "frontier-marshal" }

        helper.loadMoreSeries(2)                 // what the grid's scroll listener asks at its end: 2 of 2 are shown
        assertFalse(helper.isLoading)
        // Runs the main looper once, so that any posted load would land before the count is
        // checked.
        idleUntil { true }
        assertEquals(2, activity.grid.count)

        // Two refreshes and a load from 0 must still leave exactly the server's three favorites in
        // the grid.
        helper.refresh(); helper.refresh(); helper.loadMoreSeries(0)
        idleUntil { !helper.isLoading }
        idleUntil { true }
        assertEquals(3, activity.grid.count)
    }
}
