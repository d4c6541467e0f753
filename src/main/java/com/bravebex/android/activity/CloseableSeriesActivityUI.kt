/*
 * Builds the activity's layout: a mini player sits at the bottom, and above it a pull-to-refresh
 * container wraps a switcher between a three-column series grid and a "no matching series"
 * message. App settings are injected from the application container when the component is
 * constructed, so they are ready before createView runs. Both the endless-scroll listener and the
 * pull-to-refresh handler call the owner activity's helper. They pass the genre sort-by-date
 * setting for genre lists and false for searches.
 */
package com.bravebex.android.activity

import android.view.Gravity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravebex.android.R
import com.bravebex.android.activity.base.getResourceFloat
import com.bravebex.android.activity.components.EndlessRecyclerViewScrollListener
import com.bravebex.android.activity.components.MiniPlayerView
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.AppModule
import com.bravebex.android.model.IAppSettings
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.viewSwitcher
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

public class CloseableSeriesActivityUI: AnkoComponent<CloseableSeriesActivity>, Injects<AppModule> {
    /**
     * Resolved from the injected AppModule, so it is only usable after inject in init has run.
     */
    private val _settings: IAppSettings by required{ settings }

    init {
        inject(AnansiApp.container)
    }

    override fun createView(ui: AnkoContext<CloseableSeriesActivity>) = with(ui) {
        // Endless scrolling
        val seriesLayoutManager = GridLayoutManager(ui.ctx, 3)
        // The same instance is attached to the grid below and passed to helper.refresh on
        // pull-to-refresh.
        val endlessRecyclerViewScrollListener = object: EndlessRecyclerViewScrollListener(seriesLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The sort flag is read at each page load, so a sort change made from the menu
                // applies to later pages.
                ui.owner.helper.loadMoreSeries(
                    totalItemsCount,
                    null,
                    if (ui.owner.isGenre) _settings.genreSortByDate else false
                )
            }
        }

        // The Up button is handled by onOptionsItemSelected in the activity, which finishes it.
        ui.owner.supportActionBar?.setDisplayHomeAsUpEnabled(true) // Show the Up button in the action bar.
        ui.owner.supportActionBar?.setHomeButtonEnabled(true)

        relativeLayout {
            // Mini player, kept below the series list
            val miniPlayer = ankoView({ MiniPlayerView().createView(AnkoContext.create(it)) }, 0) {}

            relativeLayout {

                // Pull-to-refresh
                swipeRefreshLayout {
                    setOnRefreshListener {
                        // The second argument clears isRefreshing, stopping the pull-to-refresh
                        // spinner when the helper invokes it.
                        ui.owner.helper.refresh(endlessRecyclerViewScrollListener, { isRefreshing = false }, if (ui.owner.isGenre) _settings.genreSortByDate else false)
                    }

                    // The switcher's children are, in order, the grid and then the empty-results
                    // text. The helper keeps the switcher so it can choose between the two.
                    ui.owner.helper.viewSwitcher = viewSwitcher {

                        recyclerView {
                            layoutManager = seriesLayoutManager
                            // The adapter belongs to the helper, so series that the helper loads
                            // or appends show up in this grid.
                            adapter = ui.owner.helper.seriesAdapter

                            // Endless scrolling
                            addOnScrollListener(endlessRecyclerViewScrollListener)
                        }.lparams {
                            width = matchParent
                            height = matchParent
                        }

                        textView {
                            textSize = getResourceFloat(R.dimen.textMedium, ui.ctx)
                            gravity = Gravity.CENTER
                            padding = dip(60)
                            text = "No matching series found."
                        }.lparams {
                            height = matchParent
                            width = matchParent
                        }
                    }
                }
            }.lparams {
                // Keeps the list container above the mini player so the two do not overlap.
                above(miniPlayer)
            }
        }
    }
}
