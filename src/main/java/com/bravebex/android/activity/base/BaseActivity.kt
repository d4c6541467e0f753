/*
 * Shared base for the app's activities, plus top-level helpers that read theme attributes and
 * dimensions. Each activity fills its Anansi client, settings and position manager from the app
 * container in onCreate, so none of them can be read earlier. Errors become an alert dialog, and a
 * loading call shows a progress dialog only once it has lasted a second. Every resume posts a
 * MediaEvent and sends unauthenticated users to login, except on the login and register screens.
 */
package com.bravebex.android.activity.base

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.bravebex.android.R
import com.bravebex.android.activity.LoginActivity
import com.bravebex.android.activity.RegisterActivity
import com.bravebex.android.anansisdk.IAnansi
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.AppModule
import com.bravebex.android.model.IAppSettings
import com.bravebex.android.model.IPositionManager
import com.bravebex.android.model.MediaEvent
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.px2sp
import pl.droidsonroids.casty.Casty
import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

const val EXTRA_SERIESNAME = "seriesName"
const val EXTRA_SERIESID = "seriesId"
const val EXTRA_GENRE = "genre"
const val EXTRA_GENREDISPLAY = "genreDisplay"

/**
 * Returns the raw data of the resolved attribute, which is the ARGB value for a color attribute.
 * Returns 0 when the theme lacks the attribute, so that case cannot be told apart from transparent
 * black.
 */
fun getAttrColor(attr: Int, ctx: Context): Int {
    val value = TypedValue()
    if (ctx.theme.resolveAttribute(attr, value, true))
        return value.data
    return 0
}

/**
 * Returns 0 when the attribute is unresolved, an id that never names a resource.
 */
fun getAttrResource(attr: Int, ctx: Context): Int {
    val value = TypedValue()
    if (ctx.theme.resolveAttribute(attr, value, true))
        return value.resourceId
    return 0
}

/**
 * Passing true resolves references before the float is read; a missing resource makes getValue
 * throw instead of returning a default.
 */
fun getResourceFloat(res: Int, ctx: Context): Float {
    val value = TypedValue()
    ctx.resources.getValue(res, value, true)
    return value.float
}

/**
 * Converts dp to pixels, truncates them to an int, then divides by the scaled density. For
 * example, 10dp at density 2.5 gives 25px, which is 10sp at font scale 1.
 */
fun dip2sp(dp: Float, ctx: Context): Float {
    return ctx.px2sp(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.resources.displayMetrics).toInt())
}

abstract class BaseActivity : AppCompatActivity(),
        Injects<AppModule> {
    /**
     * These are filled only when inject runs in onCreate, so subclasses must not read them before
     * super.onCreate.
     */
    private val anansiDelegate = required { anansi }
    val _anansi: IAnansi by anansiDelegate
    private val settingsDelegate = required { settings }
    protected val _settings: IAppSettings by settingsDelegate
    private val positionDelegate = required { position }
    protected val _position: IPositionManager by positionDelegate

    protected lateinit var _casty: Casty

    /**
     * True from delayShowLoading until cancelShowLoading or finish; the delayed callbacks check
     * it.
     */
    private var _loading = false

    /**
     * Maps the error through the client for a readable message. If the window has no valid token,
     * the BadTokenException is logged rather than crashing.
     */
    fun handleError(error: Throwable) {
        Log.e("anansi", error.toString())
        val stack = Log.getStackTraceString(error)
        Log.e("anansi", stack)
        val msg = _anansi.toError(error).message ?: "An unknown error occurred."

        try {
            alert(msg) {
                negativeButton(android.R.string.cancel) { dialog -> dialog.dismiss() }
            }.show()
        } catch (e: WindowManager.BadTokenException) {
            Log.e("ErrorDialog", e.message, e)
        }
    }

    private var _loadingDialog: ProgressDialog? = null
    private val _loadingHandler = Handler()
    fun delayShowLoading(msg: String) {
        // A second call while loading schedules nothing, so timers never stack.
        if (_loading) return
        _loading = true

        _loadingHandler.postDelayed({
            // Rechecks the flag, so a cancel within the first second shows no dialog.
            if (_loading) {
                try {
                    _loadingDialog = indeterminateProgressDialog(msg) {
                        setCancelable(false)
                    }
                    _loadingDialog?.show()
                } catch (e: WindowManager.BadTokenException) {
                    Log.e("LoadingDialog", e.message, e)
                }
            }
        }, 1000)

        // At six seconds only the text of an existing dialog changes; no dialog is created here.
        _loadingHandler.postDelayed({
            _loadingDialog?.apply {
                setMessage("This is taking a long time. Is your phone connected to the internet?")
            }
        }, 6000)
    }

    fun cancelShowLoading() {
        _loading = false
        // Drops the pending callbacks, so a later call starts its own second and no earlier one
        // shows a dialog that nothing dismisses.
        _loadingHandler.removeCallbacksAndMessages(null)
        _loadingDialog?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _casty = Casty.create(this)
        // Injection must precede the settings read on the next line.
        inject(AnansiApp.container)

        // The theme is set here, before subclasses inflate their views after super.onCreate.
        if (_settings.lightThemeEnabled) setTheme(R.style.LightTheme)
    }

    override fun onDestroy() {
        cancelShowLoading()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        EventBus.getDefault().post(MediaEvent())

        // Login and register are exempt so the redirect cannot loop; CLEAR_TASK with NEW_TASK
        // leaves login alone in a new task, so back cannot return here.
        if (!_anansi.isAuthenticated() && this !is LoginActivity && this !is RegisterActivity) {
            val i = Intent(this, LoginActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        if (menu != null && this !is LoginActivity && this !is RegisterActivity) {
            _casty.addMediaRouteMenuItem(menu)
        }
        // Returning true lets the menu, including the cast button, be displayed.
        return true
    }

    override fun finish() {
        super.finish()
        // Clearing the flag makes a still-pending one-second callback show nothing.
        _loading = false
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
