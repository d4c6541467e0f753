/*
 * Runs the favorites screen by setting the favorites flag on a SeriesActivityHelper and then
 * handing loading to that helper. It refreshes whenever the screen resumes or is re-entered from
 * another activity.
 */
package com.bravebex.android.activity

import android.content.Intent
import android.os.Bundle

import com.bravebex.android.activity.base.BaseDrawerActivity
import com.bravebex.android.activity.base.SeriesActivityHelper

class FavoriteSeriesActivity : BaseDrawerActivity<FavoriteSeriesActivity>(FavoriteSeriesActivityUI()) {

    val helper = SeriesActivityHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper.favorites = true
        title = "Favorites"
    }

    override fun onResume() {
        super.onResume()
        // The isFinishing check skips a refresh when the screen is already closing.
        if(!isFinishing) {
            helper.refresh()
        }
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        if(!isFinishing) {
            helper.refresh()
        }
    }
}
