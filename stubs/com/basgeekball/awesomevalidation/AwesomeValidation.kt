// Stands in for AwesomeValidation (com.basgeekball.awesomevalidation): regex rules on EditTexts;
// the BASIC style shows a failing rule's message as the field's error.
package com.basgeekball.awesomevalidation

import android.widget.EditText
import java.util.regex.Pattern

enum class ValidationStyle { BASIC }

class AwesomeValidation(style: ValidationStyle) {
    private class Rule(val field: EditText, val pattern: Pattern, val message: String)

    private val rules = mutableListOf<Rule>()

    fun addValidation(editText: EditText, regex: String, errMsg: String) =
            addValidation(editText, Pattern.compile(regex), errMsg)

    fun addValidation(editText: EditText, pattern: Pattern, errMsg: String) {
        rules += Rule(editText, pattern, errMsg)
    }

    /** Checks every field; failing fields get their first failing rule's message, passing ones lose theirs. */
    fun validate(): Boolean {
        val failures = LinkedHashMap<EditText, String>()
        for (rule in rules) {
            if (rule.field !in failures && !rule.pattern.matcher(rule.field.text).matches()) {
                failures[rule.field] = rule.message
            }
        }
        rules.forEach { it.field.error = failures[it.field] }
        return failures.isEmpty()
    }
}
