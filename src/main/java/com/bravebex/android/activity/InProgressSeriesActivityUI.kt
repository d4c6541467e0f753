/*
 * Lays out the in-progress screen as a swipe-to-refresh, three-column grid backed by the helper's
 * series adapter, with a message view that can take the grid's place. The grid and the message sit
 * in a view switcher that is stored on the helper. Scrolling near the end asks the helper for more
 * series, and a pull reloads through the helper, which clears the spinner through a callback.
 */
package com.bravebex.android.activity

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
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
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.viewSwitcher

class InProgressSeriesActivityUI : BaseDrawerActivityUI<InProgressSeriesActivity>() {

    override fun <T> AnkoContext<T>.content(ui: AnkoContext<T>, miniPlayer: View): View {
        // Span count 3 puts three series items in each grid row.
        val mgr = GridLayoutManager(ctx, 3)

        val scrollListener = object : EndlessRecyclerViewScrollListener(mgr) {
            // Only the total item count is passed on to loadMoreSeries; the page number is not
            // used.
            override fun onLoadMore(page: Int, totalItemCount: Int, view: RecyclerView) {
                (ui.owner as InProgressSeriesActivity).helper.loadMoreSeries(totalItemCount)
            }
        }

        return relativeLayout {

            swipeRefreshLayout {

                setOnRefreshListener {
                    (ui.owner as InProgressSeriesActivity).helper.refresh(scrollListener, {
                        isRefreshing = false
                    })
                }

                // Inside this with block the assignment on the next line sets the helper's
                // viewSwitcher property, so the helper holds the switcher. The builder call itself
                // still adds the view to the refresh layout.
                with((ui.owner as InProgressSeriesActivity).helper) {
                    viewSwitcher = viewSwitcher {

                        // The recycler is the switcher's first child, so the list shows by default
                        // and the message text is the second child.
                        recyclerView {
                            layoutManager = mgr
                            adapter = (ui.owner as InProgressSeriesActivity).helper.seriesAdapter

                            addOnScrollListener(scrollListener)

                            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
                        }

                        textView {
                            textSize = getResourceFloat(R.dimen.textMedium, ctx)
                            gravity = Gravity.CENTER
                            val p = dip(60)
                            setPadding(p, p, p, p)

                            text = "Series you have listened to with unfinished episodes will be listed here."

                            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
                        }
                    }
                }

            }
            // These layout params use above(miniPlayer), so this content is placed above the
            // mini-player view passed into content.
            lparams { above(miniPlayer) }
        }
    }

    override fun highlightMenu(): Int {
        return 4
    }

}
