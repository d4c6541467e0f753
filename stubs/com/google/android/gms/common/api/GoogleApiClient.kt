// Stands in for Play services' GoogleApiClient and Api (com.google.android.gms.common.api): holds the
// APIs and options the app asks for; the stand-in host is always present, so it never fails to connect.
package com.google.android.gms.common.api

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult

class Api<O>(val name: String)

class GoogleApiClient private constructor(val context: Context, private val apis: Map<Api<*>, Any>) {

    interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    @Suppress("UNCHECKED_CAST")
    fun <O> optionsOf(api: Api<O>): O? = apis[api] as O?

    class Builder(private val context: Context) {
        private val apis = mutableMapOf<Api<*>, Any>()

        fun enableAutoManage(activity: FragmentActivity, listener: OnConnectionFailedListener) = this

        fun <O : Any> addApi(api: Api<O>, options: O) = apply { apis[api] = options }

        fun build() = GoogleApiClient(context, apis.toMap())
    }
}
