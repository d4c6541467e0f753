/*
 * Handles taps in the drawer menu. It closes the drawer, maps the row position to an activity and
 * starts that activity after a short delay. Rows 5 and 6 both open NowPlayingActivity, and row 6
 * adds a Queue extra set to true. A position with no mapping shows a toast instead.
 */
package com.bravebex.android.activity.base

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import com.bravebex.android.activity.AccountActivity
import com.bravebex.android.activity.FavoriteSeriesActivity
import com.bravebex.android.activity.GenresActivity
import com.bravebex.android.activity.InProgressSeriesActivity
import com.bravebex.android.activity.MainSeriesActivity
import com.bravebex.android.activity.NewsActivity
import com.bravebex.android.activity.NowPlayingActivity

class MenuClickListener(val drawer: DrawerLayout, val list: ListView) : AdapterView.OnItemClickListener {
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The drawer is closed first, so its closing animation runs while the launch waits.
        drawer.closeDrawer(list)

        // Selected item was in the list position
        val context = adapterView!!.context
        // Stays null for any position outside 0 to 7, which leads to the toast branch.
        var intent: Intent? = null
        when (position) {
            0 -> intent = Intent(adapterView.context, AccountActivity::class.java)
            1 -> intent = Intent(adapterView.context, MainSeriesActivity::class.java)
            2 -> intent = Intent(adapterView.context, GenresActivity::class.java)
            3 -> intent = Intent(adapterView.context, FavoriteSeriesActivity::class.java)
            4 -> intent = Intent(adapterView.context, InProgressSeriesActivity::class.java)
            5 -> intent = Intent(adapterView.context, NowPlayingActivity::class.java)
            6 -> intent = Intent(adapterView.context, NowPlayingActivity::class.java)
            7 -> intent = Intent(adapterView.context, NewsActivity::class.java)
        }

        // The launch is posted on the calling thread's looper and delayed by the platform's short
        // animation time in milliseconds, which lets the drawer finish closing before the new
        // screen appears.
        if (intent != null) {
            // This extra is the only difference between the Episode Queue and Now Playing
            // launches.
            if(position == 6) { //  Episode Queue
                intent.putExtra("Queue", true)
            }

            // slightly delay the intent
            Handler().postDelayed({ context.startActivity(intent) }, context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
        } else {
            val toast = Toast.makeText(context, "Not implemented yet.", Toast.LENGTH_SHORT)
            toast.show()
        }
    }
}
