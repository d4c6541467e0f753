/*
 * Error shape parsed from server bodies; toError overwrites the mutable code with the HTTP status.
 */
package com.bravebex.android.anansisdk.model

data class ErrorResponse(var code: Int?, val error: Boolean, val message: String?)
