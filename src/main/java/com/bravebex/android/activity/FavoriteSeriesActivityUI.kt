/*
 * Builds the favorites layout: a pull-to-refresh container that holds a view switcher, placed
 * above the mini player. The switcher holds a three-column series grid and an empty-list message.
 * The grid's adapter, the paging callback, the refresh action and the switcher itself all come
 * from or go to the owning activity's helper. This layout only wires views to that helper and
 * loads nothing itself.
 */
package com.bravebex.android.activity

import android.view.Gravity
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravebex.android.R
import com.bravebex.android.activity.base.BaseDrawerActivityUI
import com.bravebex.android.activity.base.getResourceFloat
import com.bravebex.android.activity.components.EndlessRecyclerViewScrollListener

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.viewSwitcher

class FavoriteSeriesActivityUI: BaseDrawerActivityUI<FavoriteSeriesActivity>() {
    override fun <T> AnkoContext<T>.content(ui: AnkoContext<T>, miniPlayer: View): View {
        val mLayoutManager = GridLayoutManager(ctx, 3)

        // When scrolling nears the end, this asks the helper for more series, passing the number
        // of items the grid already holds as the offset. The page number is not used.
        val scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                (ui.owner as FavoriteSeriesActivity).helper.loadMoreSeries(totalItemsCount)
            }
        }

        return relativeLayout {
            swipeRefreshLayout {
                // A pull passes the scroll listener to the helper along with a callback that sets
                // isRefreshing to false, so the spinner stops only when the helper calls it back.
                setOnRefreshListener { (ui.owner as FavoriteSeriesActivity).helper.refresh(scrollListener, { isRefreshing = false }) }
                (ui.owner as FavoriteSeriesActivity).helper.viewSwitcher = (viewSwitcher {
                    recyclerView {
                        layoutManager = mLayoutManager
                        adapter = (ui.owner as FavoriteSeriesActivity).helper.seriesAdapter
                        // The grid and the scroll listener share one layout manager, so the
                        // listener reads positions from the same grid it watches.
                        addOnScrollListener(scrollListener)
                    }.lparams(matchParent, matchParent)

                    // This is the switcher's second child and the recycler view is the first, so
                    // index 0 is the list and index 1 is this message.
                    textView("Series that you add to your favorites will be listed here.") {
                        textSize = getResourceFloat(R.dimen.textMedium, ctx)
                        gravity = Gravity.CENTER
                        padding = dip(60)
                    }.lparams(matchParent, matchParent)
                })
            }
            // Places the whole refresh area above the miniPlayer view passed into content, so the
            // mini player never covers the grid.
            lparams {
                above(miniPlayer)
            }
        }
    }

    /**
     * Overrides the base UI's menu highlight value; the genres screen returns 2 here.
     */
    override fun highlightMenu(): Int {
        return 3
    }
}
