/*
 * Builds the main series screen: a layout placed above the mini player that holds a
 * pull-to-refresh container, inside which a switcher alternates between a three-column grid list
 * and an empty-state message. Both scrolling toward the end and pulling to refresh call the owning
 * activity's helper and pass the date-sort setting as read at that moment. The helper is also
 * given the switcher, so it can change which child is shown.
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
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.AppModule
import com.bravebex.android.model.IAppSettings
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.viewSwitcher
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.onRefresh
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

class MainSeriesActivityUI : BaseDrawerActivityUI<MainSeriesActivity>(), Injects<AppModule> {
	/**
	 * Filled from the module injected in init, and read again at each load or refresh call, so
	 * every request uses the current sort setting.
	 */
	val _settings: IAppSettings by required { settings }
	init {
		inject(AnansiApp.container)
	}

	override fun <T> AnkoContext<T>.content(ui: AnkoContext<T>, miniPlayer: View): View {
		// The scroll listener and the recycler share this one manager instance.
		val manager = GridLayoutManager(ctx, 3)
		val scrollListener = object: EndlessRecyclerViewScrollListener(manager) {
			// page is unused; totalItemCount goes in as the first argument, with null as the
			// second and the sort flag as the third.
			override fun onLoadMore(page: Int, totalItemCount: Int, view: RecyclerView) {
				(ui.owner as MainSeriesActivity).helper.loadMoreSeries(totalItemCount, null, _settings.mainSortByDate)
			}
		}
		return relativeLayout {
			swipeRefreshLayout {
				// The helper receives the scroll listener and a callback that clears the spinner,
				// so the spinner stops only when the helper invokes that callback.
				onRefresh {
					(ui.owner as MainSeriesActivity).helper.refresh(scrollListener, { isRefreshing = false }, _settings.mainSortByDate)
				}
				val helper = (ui.owner as MainSeriesActivity).helper
				// The list and the empty-state text are switched inside the refresh layout
				helper.viewSwitcher = viewSwitcher {
					// This list is the switcher's first child, and the text below is its second;
					// the child order sets each view's index in the switcher.
					recyclerView {
						layoutManager = manager
						adapter = helper.seriesAdapter
						addOnScrollListener(scrollListener)
					}.lparams(width = wrapContent, height = wrapContent) {
						// These overrides make the list fill the switcher whatever the wrapContent
						// arguments say.
						height = matchParent
						width = matchParent
					}
					textView {
						textSize = getResourceFloat(R.dimen.textMedium, ctx)
						gravity = Gravity.CENTER
						padding = dip(60)
						// Text for the switcher's second child.
						text = "Pull down to refresh."
					}.lparams(width = wrapContent, height = wrapContent) {
						height = matchParent
						width = matchParent
					}
				}
			}
			// Places this content above the mini player view.
			lparams(width = wrapContent, height = wrapContent) {
				above(miniPlayer)
			}
		}
	}

	override fun highlightMenu(): Int {
		return 1
	}
}
