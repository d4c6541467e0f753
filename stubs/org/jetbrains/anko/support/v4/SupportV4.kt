// Stand-in for the Anko library (org.jetbrains.anko.support.v4), written from this project's calls.
@file:Suppress("ClassName")

package org.jetbrains.anko.support.v4

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.wrapContent

open class _DrawerLayout(ctx: Context) : DrawerLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, gravity: Int = Gravity.NO_GRAVITY): T {
        this.layoutParams = DrawerLayout.LayoutParams(width, height, gravity)
        return this
    }
}

open class _ViewPager(ctx: Context) : ViewPager(ctx) {
    fun <T : View> T.lparams(init: ViewPager.LayoutParams.() -> Unit): T {
        // Android's ViewPager.LayoutParams() starts at MATCH_PARENT for width and height; this
        // stub resets both to wrapContent before init, while Anko keeps the match-parent defaults.
        this.layoutParams = ViewPager.LayoutParams().apply {
            width = wrapContent
            height = wrapContent
            init()
        }
        return this
    }
}

fun ViewManager.drawerLayout(init: _DrawerLayout.() -> Unit = {}): DrawerLayout = ankoView({ _DrawerLayout(it) }, 0, init)

fun ViewManager.swipeRefreshLayout(init: SwipeRefreshLayout.() -> Unit = {}): SwipeRefreshLayout =
    ankoView({ SwipeRefreshLayout(it) }, 0, init)

fun ViewManager.nestedScrollView(init: NestedScrollView.() -> Unit = {}): NestedScrollView =
    ankoView({ NestedScrollView(it) }, 0, init)

fun ViewManager.viewPager(init: _ViewPager.() -> Unit = {}): ViewPager = ankoView({ _ViewPager(it) }, 0, init)

fun ViewManager.pagerTabStrip(init: PagerTabStrip.() -> Unit = {}): PagerTabStrip = ankoView({ PagerTabStrip(it) }, 0, init)

fun SwipeRefreshLayout.onRefresh(handler: () -> Unit) = setOnRefreshListener { handler() }
