/*
 * Builds the Retrofit client for the API and keeps the login session in private shared
 * preferences. An OkHttp interceptor on api adds the app's version code to every request, plus a
 * bearer header whenever isAuthenticated finds a stored key, so authenticate and logout change
 * later requests without rebuilding anything. toError maps failed calls to an ErrorResponse.
 */
package com.bravebex.android.anansisdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.bravebex.android.anansisdk.model.ErrorResponse
import com.bravebex.android.anansisdk.model.GsonUTCDateAdapter
import com.bravebex.android.model.AnansiApp
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Preference file name and keys shared by the session methods and the request interceptor.
 */
const val PREFS_AUTHKEY = "auth_key"
const val PREFS_NAME = "anansi"
const val PREFS_USERNAME = "username"

class Anansi : IAnansi {
    override val api: IAnansiApi = Retrofit.Builder()
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().registerTypeAdapter(Date::class.java, GsonUTCDateAdapter()).create()))
        .client(
            OkHttpClient.Builder().addInterceptor { chain ->
                // Every request carries the client version and, when logged in, the bearer token
                val builder = chain.request().newBuilder()
                // Looked up again for each request rather than cached, and sent as the installed
                // build's version code in decimal.
                val version: String =
                    AnansiApp.instance.applicationContext.packageManager.getPackageInfo(
                        AnansiApp.instance.packageName,
                        0
                    ).versionCode.toString()
                builder.addHeader("ClientVersion", version)
                if (isAuthenticated())
                    builder.addHeader(
                        "Authorization",
                        "Bearer " + prefs.getString(PREFS_AUTHKEY, "NULL")
                    )
                chain.proceed(builder.build())
            }
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        )
        .baseUrl(System.getProperty("anansi.baseUrl") ?: "https://api.tidewell.example/")
        .build().create(IAnansiApi::class.java)

    /**
     * Fetched through AnansiApp on every access, so that application instance must exist before
     * any method or request runs.
     */
    private val prefs: SharedPreferences
        get() = AnansiApp.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun isAuthenticated(): Boolean {
        val authKey = prefs.getString(PREFS_AUTHKEY, null)
        return !authKey.isNullOrEmpty()
    }

    override fun username(): String =
        prefs.getString(PREFS_USERNAME, "bobby_tables');") ?: "bobby_tables');"

    /**
     * apply writes to disk in the background but updates the in-memory values at once, so
     * isAuthenticated sees the token immediately.
     */
    override fun authenticate(token: String, username: String) {
        val editor = prefs.edit()
        editor.putString(PREFS_AUTHKEY, token)
        editor.putString(PREFS_USERNAME, username)
        editor.apply()
    }

    override fun logout() {
        val editor = prefs.edit()
        editor.remove(PREFS_AUTHKEY)
        editor.remove(PREFS_USERNAME)
        editor.apply()
    }

    override fun toError(error: Throwable): ErrorResponse {
        if (error is HttpException) {
            try {
                val errStr: String? = error.response()?.errorBody()?.string()
                Log.d("AnansiApi", errStr ?: "empty payload")
                // A missing body gives a null string, which Gson maps to null, so that case falls
                // through to the code 0 result; a malformed body throws and lands in the catch.
                val err: ErrorResponse? = Gson().fromJson(errStr, ErrorResponse::class.java)
                if (err != null) {
                    err.code = error.code()
                    return err
                }
            } catch (t: Throwable) {
                return ErrorResponse(
                    code = 0,
                    error = false,
                    message = "There is a problem with the Tidewell servers. Please try again later."
                )
            }
        }

        // Non-HTTP failures such as timeouts also end here, with code 0 and no message.
        return ErrorResponse(code = 0, error = false, message = null)
    }
}
