/*
 * Drives one favorite through both screens. The series screen's menu item adds the series and
 * later removes it, and after each tap the stored favorites are read back through account(user).
 * The favorites grid is expected to list the one series, and later to be empty and show its
 * placeholder text.
 */
package com.bravebex.android

import android.content.Intent
import com.bravebex.android.activity.FavoriteSeriesActivity
import com.bravebex.android.activity.SeriesDetailActivity
import com.bravebex.android.model.AnansiApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoriteSeriesActivityTest {
    @Test fun addsAndRemovesAFavoriteFromTheSeriesScreen() {
        val user = signUp()
        val intent = Intent(AnansiApp.instance, SeriesDetailActivity::class.java).putExtra("seriesId", "the-shadow-hour").putExtra("seriesName", "The Shadow Hour")
        val series = Robolectric.buildActivity(SeriesDetailActivity::class.java, intent).setup().get()
        // The menu item's title stands for the toggle's state: it reads Add before the first tap
        // and Remove after it, so each tap is confirmed by the title flipping.
        idleUntil { series.menuItem(R.id.menu_item_favorite)!!.title == "Add to Favorites" }
        series.tapMenu(R.id.menu_item_favorite)
        idleUntil { series.menuItem(R.id.menu_item_favorite)!!.title == "Remove from Favorites" }
        assertEquals(setOf("the-shadow-hour"), account(user).favorites)

        val favorites = Robolectric.buildActivity(FavoriteSeriesActivity::class.java).setup()
        val grid = favorites.get().grid
        idleUntil { grid.count == 1 && grid.title(0) == "The Shadow Hour" }

        series.tapMenu(R.id.menu_item_favorite)
        idleUntil { series.menuItem(R.id.menu_item_favorite)!!.title == "Add to Favorites" }
        assertEquals(emptySet<String>(), account(user).favorites)
        // The removal is made on the series screen, so the favorites screen is paused and resumed
        // before its empty grid and placeholder text are expected.
        favorites.pause().resume()
        idleUntil { grid.count == 0 && favorites.get().viewsWithText("Series that you add to your favorites will be listed here.").single().isShown }
    }
}
