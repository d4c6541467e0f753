/*
 * Tests the closable series list in its two uses, search results and one genre's series. Each use
 * is built from the intent started by the screen that opens it. The SearchManager shadow lets the
 * search view find the searchable activity.
 */
package com.bravebex.android

import android.content.Intent
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import com.bravebex.android.activity.CloseableSeriesActivity
import com.bravebex.android.activity.GenresActivity
import com.bravebex.android.activity.MainSeriesActivity
import com.bravebex.android.model.AnansiApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SearchManagerShadow::class])
class CloseableSeriesActivityTest {
    @Test fun searchesFromTheSeriesList() {
        signUp()
        val main = Robolectric.buildActivity(MainSeriesActivity::class.java).setup().get()
        (main.menuItem(R.id.menu_item_search)!!.actionView as SearchView).setQuery("marshal", true)
        // Submitting the query makes the search view start an ACTION_SEARCH intent rather than
        // filter the list in place.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEARCH, intent.action)
        val activity = Robolectric.buildActivity(CloseableSeriesActivity::class.java, intent).setup().get()
        idleUntil { activity.grid.count == 1 && activity.grid.title(0) == "Frontier Marshal" }
        assertEquals("Search: marshal", activity.title)
        // The sort item is absent from search results.
        assertNull(activity.menuItem(R.id.menu_item_sort))
    }

    @Test fun listsAGenresSeriesInTheSavedOrder() {
        signUp()
        // Sort by date is saved before the screens open, so the genre list opens with The Shadow
        // Hour first.
        AnansiApp.container.settings.genreSortByDate = true
        val genres = Robolectric.buildActivity(GenresActivity::class.java).setup().get()
        idleUntil { genres.viewsWithText("Horror").isNotEmpty() }
        val row = genres.viewsWithText("Horror").single().parent as View
        // A genre row's second text is its series count in parentheses.
        assertEquals("(2)", row.all<TextView>()[1].text)
        row.performClick()
        val activity = Robolectric.buildActivity(CloseableSeriesActivity::class.java, shadowOf(genres).nextStartedActivity).setup().get()
        assertEquals("Horror Series", activity.title)
        idleUntil { activity.grid.count == 2 && activity.grid.title(0) == "The Shadow Hour" }
        // Picking Alphabetical saves false and reorders the list, so Midnight Chimes comes first.
        activity.tapMenu(R.id.menu_item_sort)
        pick("Alphabetical")
        assertFalse(AnansiApp.container.settings.genreSortByDate)
        idleUntil { activity.grid.count == 2 && activity.grid.title(0) == "Midnight Chimes" }
    }
}
