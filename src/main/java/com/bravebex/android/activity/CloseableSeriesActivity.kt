/*
 * Shows a grid of series for either a search query or a genre and closes when any options item is
 * selected. onCreate builds the view through CloseableSeriesActivityUI and then copies the search
 * query or the genre extras into the shared helper. The first onResume triggers the only automatic
 * load. Genre lists also get a sort menu whose choice is stored in the settings.
 */
package com.bravebex.android.activity

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.bravebex.android.R
import com.bravebex.android.activity.base.BaseActivity
import com.bravebex.android.activity.base.EXTRA_GENRE
import com.bravebex.android.activity.base.EXTRA_GENREDISPLAY
import com.bravebex.android.activity.base.SeriesActivityHelper
import org.jetbrains.anko.setContentView

public class CloseableSeriesActivity: BaseActivity() {
    /**
     * Shared with CloseableSeriesActivityUI, which binds the grid to its seriesAdapter and stores
     * the view switcher in it.
     */
    public val helper: SeriesActivityHelper = SeriesActivityHelper(this)
    private var _loaded = false
    public var isGenre: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The UI's listeners read isGenre when they fire, not when they are built, so setting it
        // below still affects them.
        CloseableSeriesActivityUI().setContentView(this)

        when(intent.action) {
            Intent.ACTION_SEARCH -> {
                helper.searchTerm = intent.getStringExtra(SearchManager.QUERY)
                title = "Search: " + helper.searchTerm
            }
        }

        val extras = intent?.extras
        if (extras != null) {
            if (extras.containsKey(EXTRA_GENRE)) {
                // Both extras are cast to String, so a missing display name or a non-String value
                // throws here.
                helper.genre = extras.get(EXTRA_GENRE) as String
                title = (extras.get(EXTRA_GENREDISPLAY) as String) + " Series"
                isGenre = true
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // _loaded limits the automatic load to the first resume, so returning to the activity
        // keeps the list already shown.
        if (!_loaded && !isFinishing) {
            // Genre lists use the saved sort-by-date setting, while search results always pass
            // false.
            helper.refresh(null, null, if (isGenre) _settings.genreSortByDate else false)
            _loaded = true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        // Only genre lists get the sort menu. Search results show no sort option.
        if (isGenre) {
            menuInflater.inflate(R.menu.sort_menu, menu)

            val series = menu?.findItem(R.id.menu_item_sort)
            // The listener returns true, so tapping the sort item does not reach
            // onOptionsItemSelected and does not close the activity.
            series?.setOnMenuItemClickListener {
                helper.showSortMenu(
                    this,
                    ({ if (isGenre) _settings.genreSortByDate else false }),
                    ({ if (isGenre) _settings.genreSortByDate = it })
                )
                true
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every other item, including the Up button, finishes the activity.
        finish()
        return true
    }
}
