/*
 * Builds the up-next screen as a relative layout holding one full-size, fast-scrolling list view.
 */
package com.bravebex.android.activity.components

import android.view.View

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

class UpNextFragmentUI : AnkoComponent<UpNextFragment> {
	override fun createView(ui: AnkoContext<UpNextFragment>): View = with(ui) {
		relativeLayout {

			listView {
				// owner is the fragment given to AnkoContext, so its upNextAdapter must be ready
				// before createView runs.
				adapter = owner.upNextAdapter
				isFastScrollEnabled = true
			}.lparams(width = matchParent, height = matchParent)

		}
	}
}
