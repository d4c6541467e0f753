/*
 * Requests further pages for a RecyclerView as the user nears the end of the list. Each scroll
 * compares the last visible position with the item count and calls the subclass's onLoadMore once
 * fewer than visibleThreshold items remain beyond it. The loading flag blocks another request
 * until the item count grows, and resetState or a shrinking count restarts paging from
 * startingPageIndex.
 */
package com.bravebex.android.activity.components

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessRecyclerViewScrollListener(val _layoutManager: RecyclerView.LayoutManager) : RecyclerView.OnScrollListener() {
  var visibleThreshold = 5
  var currentPage = 0
  var previousTotalItemCount = 0
  var startingPageIndex = 0
  var loading = true

  init {
    // The threshold is counted in rows for grids: with 3 spans it becomes 15 items.
    if (_layoutManager is GridLayoutManager) visibleThreshold *= _layoutManager.spanCount
  }

  override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
    // Any other layout manager gives 0, so loading fires only while the total is under the
    // threshold.
    val lastVisibleItemPosition = when (_layoutManager) {
      is LinearLayoutManager -> _layoutManager.findLastVisibleItemPosition()
      is GridLayoutManager -> _layoutManager.findLastVisibleItemPosition()
      else -> 0
    }

    val totalItemCount: Int = _layoutManager.itemCount

    // The list was invalidated, start over from the first page
    if (totalItemCount < previousTotalItemCount) {
      currentPage = startingPageIndex
      previousTotalItemCount = totalItemCount
      // An emptied list waits for its first page before requesting more.
      if (totalItemCount == 0) this.loading = true
    }

    // The count grew, so the pending page has arrived and another may be requested.
    if (loading && totalItemCount > previousTotalItemCount) {
      loading = false
      previousTotalItemCount = totalItemCount
    }

    // With threshold 5, 20 items and last visible position 16, 21 > 20 triggers the next page.
    if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
      currentPage++
      onLoadMore(currentPage, totalItemCount, view)
      loading = true
    }
  }

  /**
   * Call this when the data is replaced, so the next growth is treated as a fresh first page.
   */
  fun resetState() {
    currentPage = startingPageIndex
    previousTotalItemCount = 0
    loading = true
  }

  abstract fun onLoadMore(page: Int, totalItemCount: Int, view: RecyclerView)
}
