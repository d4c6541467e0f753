package com.bravebex.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravebex.android.anansisdk.model.LoginRequest
import com.bravebex.android.anansisdk.model.RegisterRequest
import com.bravebex.android.model.AnansiApp
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

private val users = AtomicInteger()

/** Runs the main looper until [done] holds; answers from the API server arrive on other threads. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(10)
    }
}

/** Registers a new account on the API server and logs the app in as it; returns the username. */
fun signUp(): String {
    val name = "user${System.nanoTime() % 100000}${users.incrementAndGet()}".take(10)
    val anansi = AnansiApp.container.anansi
    anansi.api.register(RegisterRequest(name, "$name@mail.example", "secret1")).blockingFirst()
    anansi.authenticate(anansi.api.login(LoginRequest(name, "secret1")).blockingFirst().token, name)
    return name
}

/** The views under [root] (default: the activity's window) that show [text]. */
fun Activity.viewsWithText(text: String, root: View = window.decorView): List<View> =
    ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

/** Clicks the shown view whose whole text is [text]. */
fun Activity.click(text: String) = viewsWithText(text).first { it.isShown && (it as? TextView)?.text?.toString() == text }.performClick()

/** Every view under this one (itself included) of type [T], in layout order. */
inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
