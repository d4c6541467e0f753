/*
 * Shows the news screen. On the first resume it fetches news items off the main thread and builds
 * one styled text: a bold title, an italic medium-format date and the body for each item, then
 * fixed web, email and Twitter links. The result goes into newsView. On failure a pull-down hint
 * is shown instead, and in both cases the optional callback runs once loading ends.
 */
package com.bravebex.android.activity

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.widget.TextView
import com.bravebex.android.activity.base.BaseDrawerActivity
import com.bravebex.android.anansisdk.model.NewsResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.DateFormat
import org.jetbrains.anko.append

class NewsActivity : BaseDrawerActivity<NewsActivity>(NewsActivityUI()) {
	/**
	 * Set on the first resume that loads, so later resumes do not fetch again; only a direct
	 * refresh call reloads.
	 */
	private var _loaded = false

	/**
	 * Must be assigned before a response arrives, or the text write throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var newsView: TextView

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		title = "StationApp News"
	}

	override fun onResume() {
		super.onResume()
		// The isFinishing check skips the request while the activity is closing.
		if ( ! _loaded && ! isFinishing) {
			_loaded = true
			refresh()
		}
	}

	fun refresh(callback: (() -> Unit)? = null) {
		delayShowLoading("Loading news...")
		// The request runs on the IO scheduler and the result arrives on the main thread, which
		// the view updates below require.
		_anansi.api.getNews().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ response: NewsResponse ->
			cancelShowLoading()
			val str = SpannableStringBuilder()
			response.items.forEach {
				// Formatted in the default locale's medium date style.
				val dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(it.date)
				str.append( it.title + "\n", StyleSpan(Typeface.BOLD) )
				str.append( dateString + "\n\n", StyleSpan(Typeface.ITALIC) )
				str.append( it.content + "\n\n" )
			}
			// The contact lines are appended even when there are no items, and each URLSpan
			// attaches its target to the label before it.
			str.append( "Web: ")
			str.append( "StationApp.example", URLSpan("https://www.stationapp.example" ) )
			str.append( "\nEmail: ")
			str.append( "support@stationapp.example", URLSpan("mailto:support@stationapp.example" ) )
			str.append( "\nTwitter: ")
			str.append( "@StationApp", URLSpan("https://twitter.com/StationApp" ) )
			newsView.text = str
			// Called on success and on failure alike, so a caller can rely on it to end a refresh
			// indicator.
			callback?.invoke()
		}, { e: Throwable ->
			cancelShowLoading()
			handleError(e)
			newsView.text = "Swipe down to refresh."
			callback?.invoke()
		} )
	}
}
