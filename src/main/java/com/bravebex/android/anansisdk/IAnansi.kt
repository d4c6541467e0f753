/*
 * Contract for the session store, the API client and error mapping, which Anansi implements.
 */
package com.bravebex.android.anansisdk

import com.bravebex.android.anansisdk.model.ErrorResponse

interface IAnansi {
    val api: IAnansiApi

    fun isAuthenticated(): Boolean
    fun username(): String
    fun authenticate(token: String, username: String)
    fun logout()
    fun toError(error: Throwable): ErrorResponse
}
