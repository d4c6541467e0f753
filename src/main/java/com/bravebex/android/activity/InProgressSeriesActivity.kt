/*
 * Lists series with unfinished episodes on a drawer screen whose layout comes from
 * InProgressSeriesActivityUI, and leaves loading to SeriesActivityHelper. inProgress is set in
 * onCreate before the first refresh in onResume. _loaded limits that refresh to the first resume,
 * and later reloads come from pull-to-refresh.
 */
package com.bravebex.android.activity

import android.os.Bundle
import com.bravebex.android.activity.base.BaseDrawerActivity
import com.bravebex.android.activity.base.SeriesActivityHelper

class InProgressSeriesActivity : BaseDrawerActivity<InProgressSeriesActivity>(InProgressSeriesActivityUI()) {

    private var _loaded: Boolean = false
    val helper: SeriesActivityHelper = SeriesActivityHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper.inProgress = true
        title = "In Progress"
    }

    override fun onResume() {
        super.onResume()
        if (!_loaded && !isFinishing) {
            helper.refresh()
            _loaded = true
        }
    }
}
