// Stands in for Casty (pl.droidsonroids.casty): the action bar's cast item. Choosing it lists the cast
// devices and starts a session on the one picked; while casting it offers to stop casting instead.
package pl.droidsonroids.casty

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions

class Casty private constructor(private val activity: Activity) {

    /**
     * Unlike Casty, which sets the item up as the Cast framework's media route button, this stub
     * adds a plain titled item whose click opens its own device dialog.
     */
    fun addMediaRouteMenuItem(menu: Menu): MenuItem =
        menu.add(Menu.NONE, MENU_ITEM_ID, Menu.NONE, "Cast").apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                showRouteDialog()
                true
            }
        }

    private fun showRouteDialog() {
        val sessions = CastContext.getSharedInstance(activity).sessionManager
        val session = sessions.currentCastSession
        if (session != null) {
            AlertDialog.Builder(activity)
                .setTitle(session.castDevice.friendlyName)
                .setPositiveButton("Stop casting") { _, _ -> sessions.endCurrentSession(true) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            val devices = sessions.devices
            AlertDialog.Builder(activity)
                .setTitle("Cast to")
                .setItems(devices.map { it.friendlyName }.toTypedArray()) { _, which ->
                    sessions.startSession(devices[which], options?.receiverApplicationId)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    companion object {
        const val MENU_ITEM_ID = 0x0CA57

        private var options: CastOptions? = null

        @JvmStatic
        fun configure(options: CastOptions) {
            this.options = options
        }

        @JvmStatic
        fun create(activity: Activity) = Casty(activity)
    }
}
