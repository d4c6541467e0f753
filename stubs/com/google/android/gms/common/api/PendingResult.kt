// Stands in for Play services' PendingResult and ResultCallback (com.google.android.gms.common.api):
// the answer to a request, handed once to the callback set on it.
package com.google.android.gms.common.api

fun interface ResultCallback<R> {
    fun onResult(result: R)
}

class PendingResult<R : Any> {
    private var result: R? = null
    private var callback: ResultCallback<R>? = null

    fun setResultCallback(callback: ResultCallback<R>) {
        val done = result
        if (done != null) callback.onResult(done) else this.callback = callback
    }

    /** Called by the answering side once the request is done. */
    fun setResult(result: R) {
        val waiting = callback
        if (waiting != null) waiting.onResult(result) else this.result = result
    }
}
