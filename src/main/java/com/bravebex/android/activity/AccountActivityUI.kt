/*
 * Builds the account screen's view tree with the Anko DSL inside a drawer activity, and places it
 * above the mini player. The username comes from the injected anansi module, and the light-theme
 * switch starts from the injected settings and reports changes to the owning AccountActivity. Some
 * views are created here but filled in later by the activity through fields it exposes: the status
 * and subscription fields, the subscribe heading, three hidden buttons and the help field. The
 * activity can use those fields only after content has run. The screen also holds link notes, a
 * logout button and the app version.
 */
package com.bravebex.android.activity

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View

import com.bravebex.android.R
import com.bravebex.android.activity.base.BaseDrawerActivityUI
import com.bravebex.android.activity.base.getAttrColor
import com.bravebex.android.activity.base.getResourceFloat
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.AppModule

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.append
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.design.floatingActionButton
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sp
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

class AccountActivityUI : BaseDrawerActivityUI<AccountActivity>(), Injects<AppModule> {

    /**
     * Label column width, passed through sp() so that the labels scale with the user's font size.
     * Every row uses the same width, so the value column lines up down the screen.
     */
    private val LABEL_WIDTH = 120

    /**
     * These delegates read from the module bound in init. The properties are only read inside
     * content, so injection has always happened before first use.
     */
    private val _anansi by required { anansi }
    private val _settings by required { settings }

    /**
     * Binds the delegates above to the app-wide container at construction time. If this step were
     * missing, reading _anansi or _settings in content would have no module to resolve from.
     */
    init {
        inject(AnansiApp.container)
    }


    override fun highlightMenu() = 0

    /**
     * Returns a RelativeLayout whose own layout params anchor it above miniPlayer. miniPlayer
     * serves only as that anchor and is not added here.
     */
    override fun <T> AnkoContext<T>.content(ui: AnkoContext<T>, miniPlayer: View): View =
        relativeLayout {
            // Keeps the account screen above the mini player
            lparams(wrapContent, wrapContent) {
                above(miniPlayer)
            }

            // The coordinator overlaps three children: the form column, the floating logout button
            // and the version label. Each child's gravity decides where it sits in the layout.
            coordinatorLayout {

                verticalLayout {
                    padding = dip(8)

                    // Each row pairs a bold, end-aligned label of fixed width with a value view
                    // that wraps to its content.
                    linearLayout {
                        textView {
                            text = "Username:"
                            textSize = getResourceFloat(R.dimen.textSmall, ctx)
                            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                            typeface = Typeface.DEFAULT_BOLD
                            padding = dip(8)
                        }.lparams(width = sp(LABEL_WIDTH), height = wrapContent)

                        textView {
                            // The username is read once, when the view is built. A later change in
                            // the anansi module does not update this text.
                            text = _anansi.username()
                            textSize = getResourceFloat(R.dimen.textSmall, ctx)
                            padding = dip(8)
                        }
                    }

                    linearLayout {
                        textView {
                            text = "Light Theme:"
                            textSize = getResourceFloat(R.dimen.textSmall, ctx)
                            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                            typeface = Typeface.DEFAULT_BOLD
                            padding = dip(8)
                        }.lparams(width = sp(LABEL_WIDTH), height = wrapContent)

                        switch {
                            // isChecked is set before the listener is attached. Because of that
                            // order, the initial value does not call toggleLightTheme.
                            isChecked = _settings.lightThemeEnabled
                            // ui.owner is cast to AccountActivity. Hosting this UI in any other
                            // activity type would throw at the first toggle.
                            onCheckedChange { _, isChecked -> (ui.owner as AccountActivity).toggleLightTheme(isChecked) }
                        }
                    }

                    linearLayout {
                        textView {
                            text = "Account Status:"
                            textSize = getResourceFloat(R.dimen.textSmall, ctx)
                            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                            typeface = Typeface.DEFAULT_BOLD
                            padding = dip(8)
                        }.lparams(width = sp(LABEL_WIDTH), height = wrapContent)

                        (ui.owner as AccountActivity).statusField = textView {
                            textSize = getResourceFloat(R.dimen.textSmall, ctx)
                            padding = dip(8)
                        }
                    }

                    linearLayout {
                        textView {
                            text = "Subscription:"
                            textSize = getResourceFloat(R.dimen.textSmall, ctx)
                            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                            typeface = Typeface.DEFAULT_BOLD
                            padding = dip(8)
                        }.lparams(width = sp(LABEL_WIDTH), height = wrapContent)

                        (ui.owner as AccountActivity).subField = textView {
                            textSize = getResourceFloat(R.dimen.textSmall, ctx)
                            padding = dip(8)
                        }
                    }

                    (ui.owner as AccountActivity).subTitle = textView {
                        visibility = View.GONE
                        text = "Click below to subscribe:"
                        textSize = getResourceFloat(R.dimen.textMedium, ctx)
                        typeface = Typeface.DEFAULT_BOLD
                        padding = dip(8)
                    }.lparams(width = wrapContent, height = wrapContent) {
                        topMargin = dip(12)
                    }

                    // Three buttons are appended in order, so their list order matches their order
                    // on screen from top to bottom. Each starts GONE with no label; the activity
                    // sets the text and visibility.
                    val subButtons = (ui.owner as AccountActivity).subButtons

                    subButtons.add(button {
                        visibility = View.GONE
                        textSize = getResourceFloat(R.dimen.textMedium, ctx)
                        padding = dip(8)
                        backgroundColor = getAttrColor(R.attr.colorPrimaryDark, ctx)
                        textColor = getAttrColor(R.attr.colorTextDarkBackground, ctx)
                        isAllCaps = false
                    }.lparams(width = wrapContent, height = wrapContent) {
                        // The outer lparams asks for wrapContent, but this block then overrides
                        // the width to matchParent, so each button fills the column.
                        width = matchParent
                        margin = dip(8)
                    })

                    subButtons.add(button {
                        visibility = View.GONE
                        textSize = getResourceFloat(R.dimen.textMedium, ctx)
                        padding = dip(8)
                        backgroundColor = getAttrColor(R.attr.colorPrimaryDark, ctx)
                        textColor = getAttrColor(R.attr.colorTextDarkBackground, ctx)
                        isAllCaps = false
                    }.lparams(width = wrapContent, height = wrapContent) {
                        width = matchParent
                        margin = dip(8)
                    })

                    subButtons.add(button {
                        visibility = View.GONE
                        textSize = getResourceFloat(R.dimen.textMedium, ctx)
                        padding = dip(8)
                        backgroundColor = getAttrColor(R.attr.colorPrimaryDark, ctx)
                        textColor = getAttrColor(R.attr.colorTextDarkBackground, ctx)
                        isAllCaps = false
                    }.lparams(width = wrapContent, height = wrapContent) {
                        width = matchParent
                        margin = dip(8)
                    })

                    (ui.owner as AccountActivity).helpField = textView {
                        textSize = getResourceFloat(R.dimen.textMedium, ctx)
                        padding = dip(8)
                        linksClickable = true
                        movementMethod = LinkMovementMethod.getInstance()
                    }.lparams(width = wrapContent, height = wrapContent) {
                        width = matchParent
                    }

                    textView {
                        textSize = getResourceFloat(R.dimen.textSmall, ctx)
                        linksClickable = true
                        movementMethod = LinkMovementMethod()

                        // Only the appended phrase carries the URLSpan, so only that phrase is
                        // tappable. The leading sentence and the closing period stay plain text.
                        val ssb = SpannableStringBuilder("By using this app you agree to the ")
                        ssb.append("terms of service", URLSpan("https://app-maker.example/terms.html"))
                        ssb.append(".")

                        text = ssb
                    }.lparams(width = wrapContent, height = wrapContent) {
                        // The top margin separates these legal notes from the subscription and
                        // help area above.
                        topMargin = dip(25)
                    }

                    textView {
                        textSize = getResourceFloat(R.dimen.textSmall, ctx)
                        linksClickable = true
                        movementMethod = LinkMovementMethod()

                        // Uses the same span pattern as the terms note: plain text, then a linked
                        // phrase, then a period.
                        val ssb = SpannableStringBuilder("Read the Wavecast ")
                        ssb.append("privacy policy", URLSpan("https://app-maker.example/privacy.html"))
                        ssb.append(".")

                        text = ssb
                    }

                }.lparams(width = matchParent, height = wrapContent)

                // Placed at the bottom-end corner of the coordinator. Anko's coroutine onClick
                // runs the handler in a coroutine, and the handler calls doLogout on the owning
                // activity.
                floatingActionButton {
                    imageResource = R.drawable.icon_logout
                    onClick { (ui.owner as AccountActivity).doLogout() }
                }.lparams(wrapContent, wrapContent) {
                    gravity = Gravity.BOTTOM or Gravity.END
                    margin = dip(16)
                }

                textView {
                    textSize = getResourceFloat(R.dimen.textSmall, ctx)
                    // The reduced alpha makes the version label faint, so it reads as secondary
                    // text.
                    alpha = 0.4f

                    // Looks up the app's own package with flags 0, which is enough to read
                    // versionName.
                    val pkgInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)

                    text = "Version " + pkgInfo.versionName

                    padding = dip(2)
                    leftPadding = dip(5)
                }.lparams(width = wrapContent, height = wrapContent) {
                    // BOTTOM places the label at the bottom-start corner, opposite the logout
                    // button at bottom-end, so the two do not overlap.
                    gravity = Gravity.BOTTOM
                }

                // The coordinator fills its RelativeLayout parent, which lets its children pin
                // themselves to the bottom edge.
                lparams(width = matchParent, height = matchParent)
            }

        }

}
