package com.bravebex.android

import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravebex.android.activity.base.SeriesAdapter
import com.bravebex.android.anansisdk.model.SavePositionRequest
import com.bravebex.android.model.AnansiApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.xmlpull.v1.XmlPullParser
import java.util.Date

/** The device's search service: the searchable config a component names in the manifest (Robolectric's answers null). */
@Implements(SearchManager::class)
class SearchManagerShadow {
    @Implementation
    fun getSearchableInfo(name: ComponentName): SearchableInfo? {
        val app = RuntimeEnvironment.getApplication()
        val res = app.packageManager.getActivityInfo(name, PackageManager.GET_META_DATA).metaData?.getInt("android.app.searchable") ?: return null
        val xml = app.resources.getXml(res)
        return ReflectionHelpers.callStaticMethod(SearchableInfo::class.java, "getActivityMetaData", ClassParameter.from(Context::class.java, app),
            ClassParameter.from(XmlPullParser::class.java, xml), ClassParameter.from(ComponentName::class.java, name))
    }
}

val Activity.toolbar: Toolbar get() = findViewById(androidx.appcompat.R.id.action_bar)

/** Opens the action bar's overflow (which prepares the menu, as on a device) and returns the item. */
fun Activity.menuItem(id: Int): MenuItem? {
    toolbar.hideOverflowMenu(); idleUntil { true }
    toolbar.showOverflowMenu(); idleUntil { true }
    return toolbar.menu.findItem(id)
}

/** Opens the overflow and taps the item. */
fun Activity.tapMenu(id: Int) {
    val item = menuItem(id)
    check(item!!.isVisible && item.isEnabled)
    toolbar.menu.performIdentifierAction(id, 0)
    idleUntil { true }
}

/** Taps [text] in the latest list dialog (Anko selector). */
fun pick(text: String) {
    val d = ShadowAlertDialog.getLatestAlertDialog()
    val i = shadowOf(d).items.indexOfFirst { it.toString() == text }
    check(i >= 0) { "no $text in ${shadowOf(d).items.toList()}" }
    (d as AlertDialog).listView.performItemClick(null, i, i.toLong())
    idleUntil { true }
}

val Activity.grid get() = window.decorView.all<RecyclerView>().first()
val RecyclerView.count get() = adapter!!.itemCount
/** The title shown on the grid's tile at [i], once it is laid out. */
fun RecyclerView.title(i: Int) = (findViewHolderForAdapterPosition(i) as? SeriesAdapter.ViewHolder)?.name?.text?.toString()

fun account(user: String) = synchronized(HostedApp.server) { HostedApp.server.accounts[user.lowercase()]!! }

fun savePosition(series: String, episode: String, position: Int) =
    AnansiApp.container.anansi.api.savePositions(listOf(SavePositionRequest(series, episode, position, Date()))).blockingFirst()

/** Drags down across the pull-to-refresh layout; its spinner starts. Robolectric draws no frames, so the
 *  listener the layout calls when the spinner's animation ends is called here. */
fun SwipeRefreshLayout.pull() {
    val t = SystemClock.uptimeMillis()
    fun ev(action: Int, y: Float) = MotionEvent.obtain(t, t, action, width / 2f, y, 0).also { dispatchTouchEvent(it) }
    ev(MotionEvent.ACTION_DOWN, 10f)
    for (y in 1..10) ev(MotionEvent.ACTION_MOVE, 10f + y * 60)
    ev(MotionEvent.ACTION_UP, 610f)
    check(isRefreshing)
    ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(this, "mListener").onRefresh()
}
