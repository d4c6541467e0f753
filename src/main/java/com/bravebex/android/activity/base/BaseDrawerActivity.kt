/*
 * Base for screens with a navigation drawer, built around a UI object that owns the drawer, its
 * list and its toggle. The content view is set from that object only after the base has injected
 * services and chosen the theme, and then it is initialized. Resume and destroy are forwarded to
 * it as well.
 */
package com.bravebex.android.activity.base

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.setContentView

abstract class BaseDrawerActivity<T : AppCompatActivity>(
        val ui: BaseDrawerActivityUI<T>
) : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ui.setContentView(this)
        ui.init()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes the home button that opens the drawer.
        if (ui.toggle.onOptionsItemSelected(item))
            return true

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        ui.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The menu adapter registered itself for media events; a destroyed screen's stops here.
        EventBus.getDefault().unregister(ui.list.adapter)
    }

    /**
     * Back never leaves the screen; it only opens or closes the drawer, and syncState keeps the
     * toggle icon matching.
     */
    override fun onBackPressed() {
        if (ui.drawer.isDrawerOpen(ui.list))
            ui.drawer.closeDrawer(ui.list)
        else
            ui.drawer.openDrawer(ui.list)
        ui.toggle.syncState()
    }
}
