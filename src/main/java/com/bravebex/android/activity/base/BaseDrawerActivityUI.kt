/*
 * Builds a navigation drawer screen: the main area is a relative layout holding subclass content
 * alongside a mini player, and a 240dp list pinned to the start edge serves as the menu.
 * createView must run first, because it assigns the drawer, list and toggle that the other methods
 * read. init then attaches a MenuAdapter and a MenuClickListener, and resume asks that adapter to
 * redraw. Subclasses supply the main content and the index of the menu row to highlight.
 */
package com.bravebex.android.activity.base

import android.view.Gravity
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.bravebex.android.R
import com.bravebex.android.activity.components.MiniPlayerView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.support.v4.drawerLayout

abstract class BaseDrawerActivityUI<T: AppCompatActivity>: AnkoComponent<T> {

    /**
     * All three are set inside createView; reading any of them earlier throws an
     * uninitialized-property exception.
     */
    lateinit var drawer: DrawerLayout
    lateinit var list: ListView
    lateinit var toggle: ActionBarDrawerToggle

    /**
     * The highlightMenu lambda is passed instead of its value, so the adapter asks for the current
     * index every time it binds a row.
     */
    fun init() {
        list.adapter = MenuAdapter({highlightMenu()})
        list.onItemClickListener = MenuClickListener(drawer, list)
    }

    /**
     * The cast only succeeds after init has installed a MenuAdapter.
     */
    fun resume() {
        (list.adapter as MenuAdapter).refresh()
    }

    override fun createView(ui: AnkoContext<T>) = with(ui) {
        drawerLayout {
            fitsSystemWindows = true

            relativeLayout {
                // children added through the delegate end up in this layout
                with(AnkoContext.createDelegate(this)) {
                    // The mini player is built before content is called, so the subclass can place
                    // its own views relative to it; a theme of 0 applies no extra theme wrapper.
                    val miniPlayer = ankoView({ MiniPlayerView().createView(AnkoContext.create(it)) }, theme = 0) {}
                    content(ui, miniPlayer)
                }
            }.lparams(width = matchParent, height = matchParent)


            // DrawerLayout treats a child with a start gravity as the sliding drawer, so the list
            // is the menu panel and the relative layout is the content.
            list = listView {
                backgroundColor = getAttrColor(R.attr.colorMenuBackground, ui.ctx)

                // set item selected for navigation list
                choiceMode = ListView.CHOICE_MODE_SINGLE
                setDrawSelectorOnTop(true)
            }.lparams(width = dip(240), height = matchParent, gravity = Gravity.START)
        }.apply {
            drawer = this

            // The app name string serves as both the open and close accessibility description.
            toggle = ActionBarDrawerToggle(ui.owner, this, R.string.app_name, R.string.app_name)
            drawer.addDrawerListener(toggle)

            ui.owner.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            ui.owner.supportActionBar?.setHomeButtonEnabled(true)

            // Run after the listener is added, so the home indicator matches the drawer's current
            // open or closed state.
            toggle.syncState()
        }
    }

    /**
     * The receiver is the delegate context, so views created here are added into the relative
     * layout.
     */
    abstract fun <T> AnkoContext<out T>.content(ui: AnkoContext<out T>, miniPlayer: View): View
    abstract fun highlightMenu(): Int
}
