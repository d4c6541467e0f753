package com.bravebex.android

import android.view.View
import com.bravebex.android.activity.LoginActivity
import com.bravebex.android.model.AnansiApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test fun showsGoogleButton() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val views = ArrayList<View>()
        activity.window.decorView.findViewsWithText(views, "Sign in with Google", View.FIND_VIEWS_WITH_TEXT)
        println("found " + views + " service " + AnansiApp.instance.mediaService)
        assertEquals(1, views.size)
        assertNotNull(AnansiApp.instance.mediaService)
    }
}
