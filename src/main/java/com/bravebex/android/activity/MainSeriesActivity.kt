/*
 * Main screen listing series. On its first resume it loads them through `SeriesActivityHelper`,
 * using the saved `mainSortByDate` order. Its options menu adds a search view that sends queries
 * to CloseableSeriesActivity, and a sort item through which the helper reads and changes that same
 * setting.
 */
package com.bravebex.android.activity

import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.view.Menu
import android.widget.SearchView
import com.bravebex.android.R
import com.bravebex.android.activity.base.BaseDrawerActivity
import com.bravebex.android.activity.base.SeriesActivityHelper

class MainSeriesActivity : BaseDrawerActivity<MainSeriesActivity>(MainSeriesActivityUI()) {

    override fun onResume() {
        super.onResume()
        // `_loaded` limits the refresh to the first resume, so returning from another screen does
        // not reload. The refresh is skipped while the activity is finishing.
        if (!_loaded && !isFinishing) {
            helper.refresh(null, null, _settings.mainSortByDate)
            _loaded = true
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.search_menu, menu)

        // Get the SearchView and set the searchable configuration
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu?.findItem(R.id.menu_item_search)?.actionView as SearchView
        // MAX_VALUE lets the expanded search view fill the toolbar width instead of stopping at
        // its default maximum.
        searchView.maxWidth = Integer.MAX_VALUE;
        searchView.setSearchableInfo(searchManager.getSearchableInfo(ComponentName(this, CloseableSeriesActivity::class.java)));
        searchView.setSubmitButtonEnabled(true)


        val menuItem = menu!!.findItem(R.id.menu_item_sort)
        menuItem.setOnMenuItemClickListener {
            // The getter and setter lambdas let the helper read and store `mainSortByDate` without
            // accessing `_settings` itself.
            helper.showSortMenu(this, { _settings.mainSortByDate }, { v -> _settings.mainSortByDate = v })
            true
        }

        return true
    }


    private var _loaded = false
    public val helper = SeriesActivityHelper(this)
}
