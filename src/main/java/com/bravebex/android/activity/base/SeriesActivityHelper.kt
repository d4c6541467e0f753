/*
 * Drives a paged list of series shown through the shared SeriesAdapter. refresh empties the
 * adapter and resets the count, then calls loadMoreSeries from offset zero. loadMoreSeries
 * requests a page of up to 100 on an IO thread and appends it to the adapter on the main thread.
 * It then flips the ViewSwitcher between the list and the other view. isLoading prevents
 * overlapping requests, and totalSeries, taken from the first page, stops further paging once the
 * adapter holds that many items.
 */
package com.bravebex.android.activity.base

import android.widget.ViewSwitcher

import androidx.recyclerview.widget.RecyclerView

import com.bravebex.android.activity.components.EndlessRecyclerViewScrollListener
import com.bravebex.android.anansisdk.IAnansi
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.AppModule

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.selector

import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

class SeriesActivityHelper(val view: BaseActivity) : Injects<AppModule> {

    /**
     * API client, resolved from the container passed to inject in init.
     */
    val _anansi: IAnansi by required { anansi }

    init {
        inject(AnansiApp.container)
    }

    /**
     * Total count reported by the first page of the current query; 0 means unknown, so
     * loadMoreSeries always fetches while it is 0.
     */
    var totalSeries = 0
    /**
     * True while a request is in flight; refresh and loadMoreSeries do nothing during that time,
     * so a call made then is dropped along with its done callback.
     */
    var isLoading = false

    var searchTerm: String? = null
    var genre: String? = null
    var inProgress: Boolean = false
    var favorites: Boolean? = null

    val seriesAdapter = SeriesAdapter()

    var viewSwitcher: ViewSwitcher? = null

    /**
     * The scroll listener is reset as well, so endless paging counts from zero again and lines up
     * with the emptied adapter.
     */
    fun refresh(listener: EndlessRecyclerViewScrollListener? = null, done: (() -> Unit)? = null, sortByAdded: Boolean = false) {
        if (!isLoading) {
            seriesAdapter.clear()
            seriesAdapter.notifyDataSetChanged()
            listener?.resetState()
            totalSeries = 0
            loadMoreSeries(0, done, sortByAdded)
        }
    }

    // Switches views when the list is shown without items, or the other view is shown while there are items
    private fun showCorrectView() {
        if (viewSwitcher == null) return

        var show = false
        // showNext toggles between the two children; for example, an empty adapter with the
        // RecyclerView showing moves to the other view.
        if (seriesAdapter.itemCount == 0 && viewSwitcher?.currentView is RecyclerView) {
            show = true
        }
        if (seriesAdapter.itemCount > 0 && viewSwitcher?.currentView !is RecyclerView) {
            show = true
        }
        if (show) {
            viewSwitcher?.showNext()
        }
    }

    fun showSortMenu(
            ctx: BaseActivity,
            getSortByDate: () -> Boolean,
            setSortByDate: (Boolean) -> Unit) {

        val sortByDate = getSortByDate()
        // Index 0 selects alphabetical order and 1 selects date added; picking the order already
        // in use triggers no reload.
        ctx.selector("Sort", listOf("Alphabetical", "Date Added")) { _, i ->
            when (i) {
                0 -> {
                    if (sortByDate) {
                        setSortByDate(false)
                        ctx.delayShowLoading("Loading series...")
                        refresh(done = { ctx.cancelShowLoading() }, sortByAdded = false)
                    }
                }
                1 -> {
                    if (!sortByDate) {
                        setSortByDate(true)
                        ctx.delayShowLoading("Loading series...")
                        refresh(done = { ctx.cancelShowLoading() }, sortByAdded = true)
                    }
                }
            }
        }
    }

    fun loadMoreSeries(skip: Int = 0, done: (() -> Unit)? = null, sortByAdded: Boolean = false) {
        if (!isLoading) {
            isLoading = true

            view.delayShowLoading("Loading series...")

            // Example: with totalSeries 250, 200 items fetch another page, while 250 items take
            // the else branch.
            if (totalSeries == 0 || seriesAdapter.itemCount < totalSeries) {
                // When inProgress is set, searchTerm, genre, favorites and sortByAdded are all
                // ignored.
                val observable = if (inProgress) {
                    _anansi.api.listSeriesInProgress(30, 5, skip, 100)
                } else {
                    _anansi.api.listSeries(searchTerm, genre, favorites, sortByAdded, skip, 100)
                }
                observable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { p ->
                                    view.cancelShowLoading()
                                    done?.invoke()

                                    // Only the first page sets the total, so later pages cannot
                                    // change the paging limit.
                                    if (totalSeries == 0) {
                                        totalSeries = p.total
                                    }
                                    // Results are appended, so callers pass the current item count
                                    // as skip to get the next page.
                                    seriesAdapter.merge(p.results)
                                    seriesAdapter.notifyDataSetChanged()
                                    showCorrectView()

                                    // Cleared last, so a scroll event during this update cannot
                                    // start another request.
                                    isLoading = false
                                },
                                { e ->
                                    view.cancelShowLoading()
                                    done?.invoke()
                                    // On failure the adapter keeps its items, but the switcher is
                                    // still synced before the error is reported.
                                    showCorrectView()

                                    view.handleError(e)

                                    isLoading = false
                                }
                        )
            } else {
                // Nothing is left to load, yet the same cleanup runs so the indicator and done
                // callback are still handled.
                view.cancelShowLoading()
                done?.invoke()
                showCorrectView()

                isLoading = false
            }
        }
    }
}
