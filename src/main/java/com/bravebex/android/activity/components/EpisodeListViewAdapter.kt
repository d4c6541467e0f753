/*
 * Renders each episode as a clickable row with two lines of text and a status icon, and lets the
 * user flag an episode problem through a two-step dialog that posts to the remote API. Subclasses
 * supply the items through `getItem`, the two text lines and the click action. The icon reads
 * shared playback state: the media service's current episode and the saved position from the
 * injected `_position`. The report flow first asks for a reason, then for optional notes, and only
 * then sends the request.
 */
package com.bravebex.android.activity.components

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText

import androidx.annotation.DrawableRes

import com.bravebex.android.R
import com.bravebex.android.activity.base.getAttrColor
import com.bravebex.android.activity.base.getAttrResource
import com.bravebex.android.activity.base.getResourceFloat
import com.bravebex.android.anansisdk.model.AddFlagRequest
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.AppModule

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlin.properties.Delegates

import org.jetbrains.anko.alert
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.selector
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

abstract class EpisodeListViewAdapter() : BaseAdapter(), Injects<AppModule> {
    private val _position by required { position }
    internal val _anansi by required { anansi }

    init {
        // The `required` properties above take their values from the module injected here, so they
        // can be read only after this runs.
        inject(AnansiApp.container)
    }

    // Play icon for the current episode, otherwise an icon for the saved playback progress
    @DrawableRes
    private fun getIconResource(info: EpisodeInfo): Int {
        val service = AnansiApp.instance.mediaService
        // The currently playing episode always gets the play icon, whatever its saved position.
        if (info == service?.currentEpisode) {
            return R.drawable.icon_play_small
        } else {
            val pos = _position.getPosition(info, false)
            // A zero position returns 0, which leaves the row with no icon.
            if (pos == 0) {
                return 0
            } else if (pos == info.episode.length) {
                return R.drawable.icon_played
            } else {
                // For example, a saved position of 1200 in an episode of length 3000 gives 0.4,
                // which falls in the middle band and picks icon_progress_50.
                val percent = pos.toFloat() / info.episode.length
                if (percent < 0.33) {
                    return R.drawable.icon_progress_25
                } else if (percent < 0.66) {
                    return R.drawable.icon_progress_50
                } else {
                    return R.drawable.icon_progress_75
                }
            }
        }
    }

    abstract fun onItemClick(i: Int)

    abstract fun getFirstLine(i: Int): String
    abstract fun getSecondLine(i: Int): String

    /**
     * A new row layout is built on every call, and the `view` argument is not reused. `parent`
     * must be non-null because its context builds the layout.
     */
    override fun getView(i: Int, view: View?, parent: ViewGroup?): View {
        val item = getItem(i) as EpisodeInfo

        return with(parent!!.context) {
            relativeLayout {
                val icon = imageView {
                    // The icon needs an id so the text column can be placed to its left with
                    // `leftOf(icon)`.
                    id = View.generateViewId()
                    imageResource = getIconResource(item)
                    setColorFilter(getAttrColor(R.attr.colorIndicatorIcons, parent.context))
                }.lparams(wrapContent, wrapContent) {
                    height = dip(24)
                    width = dip(24)
                    alignParentRight()
                    centerVertically()
                    rightMargin = dip(5)
                }
                verticalLayout {
                    val firstLine = getFirstLine(i)
                    textView {
                        textSize = getResourceFloat(R.dimen.textMedium, parent.context)
                        text = firstLine
                    }
                    val secondLine = getSecondLine(i)
                    textView() {
                        textSize = getResourceFloat(R.dimen.textSmall, parent.context)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        text = secondLine
                    }.lparams(wrapContent, wrapContent) {
                        width = matchParent
                    }
                }.lparams(wrapContent, wrapContent) {
                    alignParentLeft()
                    // This keeps long text from running under the icon, and the second line is cut
                    // to one line with an ellipsis.
                    leftOf(icon)
                }
                isClickable = true
                setBackgroundColor(0)
                setBackgroundResource(getAttrResource(R.attr.selectableItemBackground, parent.context))
                padding = dip(5)
                onClick { onItemClick(i) }
                // A long press does the same as a click, and returning true consumes it.
                onLongClick(returnValue = true) {
                    onItemClick(i)
                }
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the item's hash code, so items that are equal share an id.
        return getItem(position).hashCode().toLong()
    }

    fun reportEpisodeProblem(context: Context, series: String, episode: String) {
        val options = listOf(
            "Wrong Title",
            "Wrong Series",
            "Wrong Date",
            "Duplicate",
            "Poor Quality",
            "Incomplete",
            "Other"
        )
        // These `notNull` delegates throw if they are read before being set. `reason` is set when
        // a reason is chosen, and `reasonText` is set while the notes dialog is built, so both are
        // set before OK can be pressed.
        var reason by Delegates.notNull<String>()
        var reasonText by Delegates.notNull<EditText>()
        with(context) {
            // The notes dialog opens only after a reason is picked, so backing out of this list
            // sends nothing.
            selector("Problem with Episode", options) { _, pos ->
                reason = options[pos]
                alert("Additional Notes (Optional)") {
                    customView {
                        verticalLayout {
                            reasonText = editText().lparams(wrapContent, wrapContent) {
                                setMargins(dip(10), 0, dip(10), 0)
                                width = matchParent
                            }
                        }
                    }
                    negativeButton(android.R.string.cancel) { it.dismiss() }
                    // The request is subscribed on the IO scheduler, and its results are observed
                    // on the main thread. The dialog is closed on both success and error, and each
                    // case shows a toast.
                    positiveButton(android.R.string.ok) { dialog ->
                        _anansi.api.addFlag(series, episode, AddFlagRequest(reason, reasonText.text.toString()))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                                dialog.dismiss()
                                toast("Thanks for your report!")
                            }, { error ->
                                dialog.dismiss()
                                // If the mapped error has no message, a fixed fallback text is
                                // shown instead.
                                toast(_anansi.toError(error).message ?: "An unknown error occurred.")
                            })
                    }
                }.show()
            }
        }
    }
}
