/*
 * Builds the registration screen in code with Anko: a description, username, email and password
 * fields, and a Register/Cancel button bar. One validator holds the rules for all three fields.
 * Register passes the raw field texts to the owning activity's doRegister only when every rule
 * passes. Finishing the password on the keyboard runs the same click through the shared submit
 * reference, and Cancel finishes the activity.
 */
package com.bravebex.android.activity

import android.text.Html
import android.util.Patterns
import android.view.inputmethod.EditorInfo
import android.widget.Button
import com.basgeekball.awesomevalidation.AwesomeValidation
import com.basgeekball.awesomevalidation.ValidationStyle
import com.bravebex.android.R
import com.bravebex.android.activity.base.getResourceFloat
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.InputConstraints
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onEditorAction
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class RegisterActivityUI : AnkoComponent<RegisterActivity> {
	override fun createView(ui: AnkoContext<RegisterActivity>) = with(ui) {
		// Assigned once the register button exists; the password field's editor action clicks it
		var submit: Button? = null
		val validation = AwesomeValidation(ValidationStyle.BASIC)
		
		verticalLayout {
			padding = dip(20)
			
			val textDescription = textView {
				textSize = getResourceFloat(R.dimen.textMedium, ctx)
				text = Html.fromHtml("Sign up for your <b>free two week trial</b> below. After two weeks is up, a subscription" +
						" will be required to continue using Bravebex.")
			}.lparams {
				bottomMargin = dip(25)
			}
			
			val inputUsername = editText {
				hint = "Username"
				singleLine = true
			}
			
			val inputEmail = editText {
				hint = "Email Address"
				singleLine = true
			}
			
			val inputPassword = editText(InputConstraints.PASSWORD) {
				hint = "Password"
				singleLine = true
				imeOptions = EditorInfo.IME_ACTION_DONE
				
				onEditorAction { _, actionId, _ ->
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
						submit?.performClick()
					}
				}
			}
			
			// Accepts 6 to 10 letters, digits, hyphens or underscores: "user_01" passes, while
			// "ab_12" (5 characters) and "john.doe" (contains a dot) fail.
			validation.addValidation(inputUsername, "^[a-zA-Z0-9-_]{6,10}$", "6-10 alphanumeric characters")
			validation.addValidation(inputEmail, Patterns.EMAIL_ADDRESS, "Enter a valid email address")
			// Any six or more characters, spaces included, so "abcde" fails and "abc de" passes.
			validation.addValidation(inputPassword, "^.{6,}$", "Must be at least 6 characters")
			
			val layoutButtonBar = linearLayout {
				// Width 0 with weight 1 on both buttons splits the bar evenly between them.
				submit = button("Register") {
					onClick {
						// validate() checks all three rules together, and a single failing field
						// is enough to stop doRegister from being called.
						if (validation.validate()) {
							owner.doRegister(inputUsername.text.toString(),
									inputEmail.text.toString(),
									inputPassword.text.toString())
						}
					}
				}.lparams(width = dip(0), height = wrapContent, weight = 1F)
				
				val btnCancel = button("Cancel") {
					onClick {
						owner.finish()
					}
				}.lparams(width = dip(0), height = wrapContent, weight = 1F)
			}
		}
	}
}
