/*
 * Supplies the eight drawer menu rows. Row 0 is a two-line account header that shows the username
 * from the injected IAnansi, and every other row shows its label. Rows 5 and 6 are enabled only
 * while the media service exists and has a current episode, and disabled rows are drawn at half
 * opacity. The adapter registers with EventBus on construction. Each MediaEvent triggers
 * notifyDataSetChanged, so the enabled state and the highlight are read again.
 */
package com.bravebex.android.activity.base

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.bravebex.android.R
import com.bravebex.android.anansisdk.IAnansi
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.AppModule
import com.bravebex.android.model.MediaEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

class MenuAdapter(val highlightMenu: () -> Int) : BaseAdapter(), Injects<AppModule> {

    /**
     * Resolved from the container passed to inject in init; it must be available before getView
     * binds row 0.
     */
    private val _anansi: IAnansi by required { anansi }

    init {
        inject(AnansiApp.container)

        EventBus.getDefault().register(this)
    }

    /**
     * Index order matters: isEnabled, getView and MenuClickListener all identify rows by these
     * positions.
     */
    val items = arrayOf("Account", "All Series", "Genres", "Favorites", "In Progress",
                        "Now Playing", "Episode Queue", "Bravebex News")

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * For rows 5 and 6, a null media service or a null current episode gives false; ListView does
     * not deliver clicks for disabled rows. Every other position is always enabled.
     */
    override fun isEnabled(position: Int): Boolean {
        if(position == 5 || position == 6) {      //  Now Playing / Episode Queue
            AnansiApp.instance.mediaService?.let {
                return it.currentEpisode != null
            }
            return false
        }
        return true
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // For example, if highlightMenu returns 3, only the Favorites row gets the dark background
        // and light text.
        val highlighted = highlightMenu.invoke() == position

        if(position == 0) {
            // The username is fetched again each time the header is bound.
            val username = _anansi.username()
            return parent!!.context.verticalLayout {
                padding = dip(10)
                leftPadding = dip(15)

                if (highlighted) {
                    backgroundColor = getAttrColor(R.attr.colorPrimaryDark, parent.context)
                }

                textView {
                    textSize = getResourceFloat(R.dimen.textSmall, parent.context)

                    if(highlighted) {
                        textColor = getAttrColor(R.attr.colorTextDarkBackground, parent.context)
                    }

                    // A long username stays on one line and is cut off with an ellipsis.
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    text = "Logged in as $username"
                }
                textView {
                    textSize = getResourceFloat(R.dimen.textMedium, parent.context)

                    if(highlighted) {
                        textColor = getAttrColor(R.attr.colorTextDarkBackground, parent.context)
                    }
                    text = "My Account"
                }
            }
        }
        else {
            val item = getItem(position)
            return parent!!.context.relativeLayout() {
                if (highlighted) {
                    backgroundColor = getAttrColor(R.attr.colorPrimaryDark, parent.context)
                }

                padding = dip(10)
                leftPadding = dip(15)

                textView {
                    textSize = getResourceFloat(R.dimen.textMedium, parent.context)

                    if(highlighted) {
                        textColor = getAttrColor(R.attr.colorTextDarkBackground, parent.context)
                    }

                    // Uses the same check that blocks the click, so the Now Playing and Episode
                    // Queue rows look dimmed while there is no current episode.
                    if (!isEnabled(position)) {
                        alpha = .5f
                    }

                    text = item
                }
            }
        }
    }

    /**
     * Makes the ListView call getView again for the visible rows, which re-evaluates the highlight
     * and the enabled state.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    /**
     * Delivered on the main thread because the refresh touches views; the event's contents are not
     * read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMediaEvent(event: MediaEvent) {
        refresh()
    }
}
