/*
 * Builds the login screen for LoginActivity as an Anko vertical layout: a Google sign-in button, a
 * section that reveals an email login form, and links to the terms and privacy pages. Every user
 * action is passed to the owning activity through owner (signInWithGoogle, doLogin, register), so
 * this class holds no login logic of its own. The email form starts hidden, and the reveal button
 * swaps it in place of the reveal section, with no path back in this code. Both fields must pass
 * the validator before doLogin runs, and the password's Done key goes through the same Login
 * button.
 */
package com.bravebex.android.activity

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import com.basgeekball.awesomevalidation.AwesomeValidation
import com.basgeekball.awesomevalidation.ValidationStyle
import com.bravebex.android.R
import com.bravebex.android.activity.base.getAttrColor
import com.bravebex.android.activity.base.getResourceFloat
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.InputConstraints
import org.jetbrains.anko.append
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onEditorAction
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class LoginActivityUI : AnkoComponent<LoginActivity> {
    override fun createView(ui: AnkoContext<LoginActivity>) = with(ui) {
        verticalLayout {
            padding = dip(20)

            textView {
                text = "Register or log in using your Google account:"
                textSize = getResourceFloat(R.dimen.textSmall, ctx)
                padding = dip(15)
            }

            button {
                text = "Sign in with Google"
                backgroundColor = getAttrColor(R.attr.colorPrimary, ctx)
                textColor = getAttrColor(R.attr.colorTextDarkBackground, ctx)
                // owner is the LoginActivity held by the AnkoContext, so the tap goes straight to
                // the activity.
                onClick { owner.signInWithGoogle() }
            }

            textView {
                text = "Or register or login using your email address:"
                textSize = getResourceFloat(R.dimen.textSmall, ctx)
                padding = dip(15)
            }

            // Both views are declared null here so that the reveal button's click handler, built
            // inside showForm, can refer to loginForm, which is created afterwards; by the time a
            // click can happen, both have been assigned.
            var showForm: View? = null
            var loginForm: View? = null

            showForm = verticalLayout {
                button {
                    text = "Use Skyreel Account"
                    backgroundColor = getAttrColor(R.attr.colorPrimaryDark, ctx)
                    textColor = getAttrColor(R.attr.colorTextDarkBackground, ctx)
                    onClick {
                        // The reveal section is hidden and the form is shown in its place, so the
                        // two never appear together.
                        showForm?.visibility = View.GONE
                        loginForm?.visibility = View.VISIBLE
                    }
                }

                textView {
                    text = "Always use the same method every time you log in."
                    textSize = getResourceFloat(R.dimen.textSmall, ctx)
                    padding = dip(15)
                }

            }

            loginForm = verticalLayout {

                // The validator is local to this form, and its rules are added below once both
                // fields exist.
                val validation = AwesomeValidation(ValidationStyle.BASIC)

                val username = editText {
                    hint = "Username"
                    singleLine = true
                }

                // submit is declared before the password field so that its editor-action handler
                // can click the Login button, which is created further down.
                var submit: View? = null

                val password = editText(InputConstraints.PASSWORD) {
                    hint = "Password"
                    singleLine = true
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    // The Done key or Enter submits the form
                    onEditorAction { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_NULL)
                            // IME_NULL also catches a hardware Enter key, and going through
                            // performClick runs the same validation as a tap instead of calling
                            // doLogin directly.
                            submit?.performClick()
                    }
                }

                // The pattern ".+" needs at least one character, so an empty field fails with its
                // message, while a single space passes.
                validation.addValidation(username, ".+", "Please enter your username")
                validation.addValidation(password, ".+", "Please enter your password")

                linearLayout {
                    submit = button {
                        text = "Login"
                        onClick {
                            // validate() returns false and marks the failing fields when any rule
                            // fails, so doLogin only receives non-empty text.
                            if (validation.validate())
                                owner.doLogin(username.text.toString(), password.text.toString())
                        }

                    }.lparams(width = 0, height = wrapContent) {
                        // Width 0 with weight 1 on both children splits the row in half, and
                        // bottom gravity lines the Login button up with the Register button below
                        // its label.
                        weight = 1f
                        gravity = Gravity.BOTTOM
                    }

                    verticalLayout {
                        textView {
                            text = "Need an account?"
                            textSize = getResourceFloat(R.dimen.textSmall, ctx)
                            padding = dip(2)
                        }

                        button {
                            text = "Register"
                            onClick { owner.register() }
                        }
                    }.lparams(width = 0, height = wrapContent) {
                        weight = 1f
                        gravity = Gravity.BOTTOM
                    }
                }.lparams(width = matchParent, height = wrapContent)

                textView {
                    textSize = getResourceFloat(R.dimen.textMedium, ctx)
                    linksClickable = true
                    // Without LinkMovementMethod, the URLSpan is drawn as a link but tapping it
                    // does nothing.
                    movementMethod = LinkMovementMethod()
                    val forgotPass = SpannableStringBuilder("")
                    // The builder starts empty, so the whole text is the spanned link.
                    forgotPass.append("Forgot your password?", URLSpan("https://www.skyreel.example/forgot.html"))
                    text = forgotPass
                }.lparams {
                    topMargin = dip(25)
                }

                // The form starts hidden, so at first only the reveal section is shown.
                visibility = View.GONE
            }

            textView {
                textSize = getResourceFloat(R.dimen.textSmall, ctx)
                linksClickable = true
                movementMethod = LinkMovementMethod()
                val terms = SpannableStringBuilder("By using this app you agree to the ")
                // Only the middle phrase carries the URLSpan, while the leading sentence and the
                // trailing period stay plain text.
                terms.append("terms of service", URLSpan("https://skyreel.example/terms.html"))
                terms.append(".")
                text = terms
            }.lparams {
                topMargin = dip(25)
            }

            textView {
                textSize = getResourceFloat(R.dimen.textSmall, ctx)
                linksClickable = true
                movementMethod = LinkMovementMethod()
                val privacy = SpannableStringBuilder("Read the Skyreel ")
                privacy.append("privacy policy", URLSpan("https://skyreel.example/privacy.html"))
                privacy.append(".")
                text = privacy
            }
        }
    }
}
