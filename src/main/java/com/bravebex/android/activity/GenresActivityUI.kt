/*
 * Lays out the genres screen as a single vertical list with dividers between rows, inside a
 * relative layout placed above the mini player.
 */
package com.bravebex.android.activity

import android.view.View

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.bravebex.android.activity.base.BaseDrawerActivityUI

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout

class GenresActivityUI: BaseDrawerActivityUI<GenresActivity>() {
    override fun highlightMenu(): Int {
        return 2
    }

    override fun <T> AnkoContext<T>.content(ui: AnkoContext<T>, miniPlayer: View): View {
        val mLayoutManager = LinearLayoutManager(ctx)

        return relativeLayout {
            recyclerView {
                layoutManager = mLayoutManager
                // The list shares the activity's adapter object, so data the activity sets on it
                // later appears here after notifyDataSetChanged.
                adapter = (ui.owner as GenresActivity).genresAdapter
                addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))
                lparams(matchParent, matchParent)
            }

            // These params belong to the relative layout itself, not the list, so the whole list
            // ends above miniPlayer.
            lparams {
                above(miniPlayer)
            }
        }
    }
}
