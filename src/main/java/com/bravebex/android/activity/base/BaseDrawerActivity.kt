package com.bravebex.android.activity.base

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.setContentView

abstract class BaseDrawerActivity<T : AppCompatActivity>(
        val ui: BaseDrawerActivityUI<T>
) : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content is set after super.onCreate so the theme chosen there applies, and init runs
        // once the views exist.
        ui.setContentView(this)
        ui.init()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the first chance to handle the home button.
        if (ui.toggle.onOptionsItemSelected(item))
            return true

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        ui.resume()
    }

    /**
     * Back toggles the drawer instead of finishing the activity.
     */
    override fun onBackPressed() {
        if (ui.drawer.isDrawerOpen(ui.list))
            ui.drawer.closeDrawer(ui.list)
        else
            ui.drawer.openDrawer(ui.list)
        ui.toggle.syncState()
    }
}
