/*
 * Body that addFlag sends, holding a reason and free-text notes.
 */
package com.bravebex.android.anansisdk.model

data class AddFlagRequest(val reason: String, val notes: String)
