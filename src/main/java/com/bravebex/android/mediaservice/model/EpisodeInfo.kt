/*
 * Holds a series and an episode from the service and derives display values: the length as minutes
 * and seconds, the aired date at the precision the episode records, and a streaming URL fetched on
 * demand. The URL is requested on an IO thread, cached in the instance, and reused until its
 * expiry passes. Two instances are equal when both slugs match.
 */
package com.bravebex.android.mediaservice.model

import com.bravebex.android.anansisdk.IAnansi
import com.bravebex.android.anansisdk.model.EpisodeResponse
import com.bravebex.android.anansisdk.model.EpisodeUrlResponse
import com.bravebex.android.anansisdk.model.SeriesResponse
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.AppModule
import com.bravebex.android.model.NeedSubscriptionError

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date

import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

class EpisodeInfo(val series: SeriesResponse, val episode: EpisodeResponse)
    : Injects<AppModule> {
    /**
     * Filled by the inject call in init from AnansiApp.container, which must be set before any
     * instance is built.
     */
    private val _anansi: IAnansi by required { anansi }
    /**
     * Last successful URL response, null until the first fetch succeeds; a response without an
     * expiry is never refetched.
     */
    private var _url: EpisodeUrlResponse? = null

    init {
        inject(AnansiApp.container)
    }

    fun getUrl(callback: (String) -> Unit, errorCallback: (Throwable) -> Unit) {
        // Reuse the cached URL until it expires
        if (_url == null || _url!!.expires?.before(Date()) == true) {
            // Results arrive on the main thread, and a failing request is resubscribed up to five
            // more times before errorCallback sees the error.
            _anansi.api.getEpisodeUrl(series.slug, episode.slug)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .retry(5)
                    .subscribe(
                            { r ->
                                if (!r.needSubscription && r.url != null) {
                                    _url = r
                                    callback(_url!!.url!!)
                                } else {
                                    errorCallback(NeedSubscriptionError())
                                }
                            },
                            { x -> errorCallback(x) }
                    )
        } else {
            callback(_url!!.url!!)
        }
    }

    /**
     * A length of 125 gives 2 minutes and 5 seconds, shown as 2:05.
     */
    val duration: String get() {
        val minutes = episode.length / 60
        val seconds = episode.length % 60

        return String.format("%d:%02d", minutes, seconds)
    }

    override fun equals(other: Any?) =
            other is EpisodeInfo
                    && other.series.slug == this.series.slug
                    && other.episode.slug == this.episode.slug

    val dateAired: String? get() {
        // Code 1 formats a full date, 2 the year and month, 3 the year only; any other code yields
        // null.
        return when (episode.dateSpecificity) {
            1.toShort() -> SimpleDateFormat("yyyy-MM-dd").format(episode.dateAired)
            2.toShort() -> SimpleDateFormat("yyyy-MM").format(episode.dateAired)
            3.toShort() -> SimpleDateFormat("yyyy").format(episode.dateAired)
            else -> null
        }
    }
}
