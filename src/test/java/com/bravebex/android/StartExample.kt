package com.bravebex.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bravebex.android.activity.MainSeriesActivity
import com.bravebex.android.anansisdk.model.RegisterRequest
import com.bravebex.android.model.AnansiApp
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/**
 * README's start command. HostedApp (the host's part) has started the API server replacement, pointed the app at
 * it and bound its services; this launches the launcher activity, follows the screens the app opens, and saves a
 * picture of the last one. With -Dstart.user and -Dstart.password it registers that user on the fresh server and
 * logs in through the login screen; with -Dstart.google=EMAIL it answers the Google account picker with that account.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    private lateinit var screen: Activity

    @Suppress("UNCHECKED_CAST")
    private fun follow() {
        val intent = shadowOf(screen).nextStartedActivity ?: return
        screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    @Test fun start() {
        screen = Robolectric.buildActivity(MainSeriesActivity::class.java).setup().get()
        follow()
        val user = System.getProperty("start.user")
        val google = System.getProperty("start.google")
        if (user != null) {
            val password = System.getProperty("start.password")
            AnansiApp.container.anansi.api.register(RegisterRequest(user, "$user@mail.example", password)).blockingFirst()
            screen.click("Use Skyreel Account")
            val (name, secret) = screen.window.decorView.all<EditText>()
            name.setText(user)
            secret.setText(password)
            screen.click("Login")
        } else if (google != null) {
            screen.click("Sign in with Google")
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, google).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, google.substringBefore('@')))
        }
        if (user != null || google != null) {
            val login = screen
            idleUntil { login.isFinishing }
            follow()
            idleUntil { screen.window.decorView.all<RecyclerView>().any { (it.adapter?.itemCount ?: 0) > 0 } }
        }
        // Covers come through Picasso, which hands results on after a short delay: let the clock run until each
        // shown picture has its image or its placeholder.
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            screen.window.decorView.all<ImageView>().all { !it.isShown || it.drawable != null }
        }
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $file")
    }
}
