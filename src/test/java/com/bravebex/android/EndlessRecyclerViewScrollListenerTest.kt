/*
 * Tests the paging scroll listener on a real RecyclerView of empty 10 px rows. Each onLoadMore
 * call is recorded as its page and item count. The test resizes the list itself, as a page load or
 * a refresh would, and checks when requests start, stop and start over.
 */
package com.bravebex.android

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravebex.android.activity.components.EndlessRecyclerViewScrollListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A 100 px high list of 10 px rows: ten rows show at a time. */
@RunWith(RobolectricTestRunner::class)
class EndlessRecyclerViewScrollListenerTest {
    /**
     * The count the adapter reports; it changes only through grow, or when a test sets it before
     * building the list.
     */
    private var items = 20
    private val loads = mutableListOf<Pair<Int, Int>>()
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Builds the list with the given manager, rows fixed at 10 px, and a listener that records
     * each request. It is laid out once so that rows exist before any scroll.
     */
    private fun list(manager: RecyclerView.LayoutManager) = RecyclerView(ctx).apply {
        layoutManager = manager
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = items
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(ctx).apply { layoutParams = RecyclerView.LayoutParams(-1, 10) }) {}
        }
        addOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemCount: Int, view: RecyclerView) { loads += page to totalItemCount }
        })
        layout()
    }

    /**
     * Measures and lays out at exactly 100 x 100 px without a window, so that scrolling has real
     * bounds.
     */
    private fun RecyclerView.layout() {
        measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        layout(0, 0, 100, 100)
    }

    /**
     * Sets the count, tells the adapter and lays out again.
     */
    private fun RecyclerView.grow(n: Int) { items = n; adapter!!.notifyDataSetChanged(); layout() }

    @Test fun asksForTheNextPageOnceNearTheEnd() {
        val rv = list(LinearLayoutManager(ctx))
        rv.scrollBy(0, 60)                       // last visible 15: 15 + 5 is not past 20
        assertEquals(emptyList<Pair<Int, Int>>(), loads)
        rv.scrollBy(0, 10)                       // last visible 16
        rv.scrollBy(0, 30)
        assertEquals(listOf(1 to 20), loads)     // no second request while the page loads
        // Growing to 40 items ends the pending load, so scrolling near the new end asks for page
        // 2.
        rv.grow(40)
        rv.scrollBy(0, 200)
        assertEquals(listOf(1 to 20, 2 to 40), loads)
        rv.grow(0); rv.grow(20)                  // the list was cleared (refresh): paging starts over
        rv.scrollBy(0, 100)
        assertEquals(listOf(1 to 20, 2 to 40, 1 to 20), loads)
    }

    /**
     * On a 3-column grid the threshold is 5 rows, which is 15 items. With item 29 last visible, 29
     * + 15 = 44 is not past 45; with item 32 last visible, 47 is past it.
     */
    @Test fun gridCountsTheThresholdInRows() {
        items = 45                               // 15 rows of 3; rows 0-9 show, up to item 29
        val rv = list(GridLayoutManager(ctx, 3))
        assertEquals(emptyList<Pair<Int, Int>>(), loads)
        rv.scrollBy(0, 10)                       // last visible 32: 32 + 15 > 45
        assertEquals(listOf(1 to 45), loads)
    }
}
