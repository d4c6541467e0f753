/*
 * Builds the news screen's content for the drawer-based activity: a pull-to-refresh container
 * wrapping a scrolling text view with tappable links. The text view is handed to the activity
 * through `newsView`, so the activity fills in the text. A swipe calls the activity's `refresh`,
 * whose callback ends the spinner.
 */
package com.bravebex.android.activity

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.bravebex.android.R
import com.bravebex.android.activity.base.BaseDrawerActivityUI
import com.bravebex.android.activity.base.getResourceFloat
import org.jetbrains.anko.*
import org.jetbrains.anko.support.v4.*

class NewsActivityUI : BaseDrawerActivityUI<NewsActivity>() {

    override fun highlightMenu() = 7

    override fun <T> AnkoContext<T>.content(ui: AnkoContext<T>, miniPlayer: View): View {
        // The cast throws if this UI is attached to any owner other than `NewsActivity`.
        val activity = ui.owner as NewsActivity
        return relativeLayout {
            swipeRefreshLayout {
                // The spinner keeps showing until the activity invokes this callback.
                setOnRefreshListener { activity.refresh { isRefreshing = false } }
                relativeLayout {
                    nestedScrollView {
                        textView {
                            textSize = getResourceFloat(R.dimen.textMedium, ctx)
                            linksClickable = true
                            // Without this movement method, links in the text would render but not
                            // respond to taps.
                            movementMethod = LinkMovementMethod.getInstance()
                            padding = dip(10)
                            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
                            activity.newsView = this
                        }
                    }
                }
            }
            // Keep the news content above the mini player
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                above(miniPlayer)
            }
        }
    }
}
