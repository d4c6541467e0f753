/*
 * Tracks playback positions for episodes, keeping an in-memory cache keyed by series slug, then
 * episode slug. getPosition picks between the episode's own stored position and a cached one by
 * comparing dates. setPosition writes the cache and sends every dirty entry to the API, and
 * resetSeries drops a series' entries once the server confirms the reset. initialize must run
 * before either API call, since it performs the injection that supplies _anansi.
 */
package com.bravebex.android.model

import android.util.Log

import com.bravebex.android.anansisdk.IAnansi
import com.bravebex.android.anansisdk.model.SavePositionRequest
import com.bravebex.android.anansisdk.model.SeriesResponse
import com.bravebex.android.mediaservice.MediaPlayerService
import com.bravebex.android.mediaservice.model.EpisodeInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

class PositionManager : IPositionManager, Injects<AppModule> {
   private val _anansi: IAnansi by required { anansi }

   private val _memCache = HashMap<String, HashMap<String, CacheEntry<Int>>>()

   override fun initialize() {
      inject(AnansiApp.container)
   }

   override fun getPosition(info: EpisodeInfo, exact: Boolean): Int {
      var seekTo = info.episode.position ?: 0

      val cachedSeries = _memCache[info.series.slug]
      val cachedEntry = cachedSeries?.get(info.episode.slug)
      val freshness = info.episode.dateRecorded

      // The cached value wins when the episode carries no recording date or that date is older
      // than the cache entry's date.
      if (cachedEntry != null && (freshness == null || freshness < cachedEntry.date)) {
         seekTo = cachedEntry.obj
      } else {
         if (seekTo > 0 && AnansiApp.instance.mediaService?.isQueued(info) == true) {     // only cache while the episode is queued
            if (_memCache[info.series.slug] == null)
               _memCache[info.series.slug] = HashMap()

            _memCache[info.series.slug]?.set(info.episode.slug, CacheEntry(seekTo))
         } else
            _memCache[info.series.slug]?.remove(info.episode.slug)
      }

      return when (exact) {
         true -> seekTo
         else -> getInexactPosition(seekTo, info.episode.length)
      }
   }

   override fun setPosition(info: EpisodeInfo, position: Int) {
      if (_memCache[info.series.slug] == null)
         _memCache[info.series.slug] = HashMap()

      _memCache[info.series.slug]?.set(info.episode.slug, CacheEntry(position))

      // Collects dirty entries from all series, not only this episode, so entries left dirty after
      // a failed sync are sent again.
      val postreq = _memCache.flatMap { kvp ->
         kvp.value.filter { it.value.dirty }.map { SavePositionRequest(kvp.key, it.key, it.value.obj, it.value.date) }
      }

      // On error the request is resubscribed up to five more times, and then the failure is only
      // logged, with nothing rethrown.
      _anansi
      .api
      .savePositions(postreq)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.io())
      .retry(5)
      .subscribe(
      {
         // An entry set again since this request went out stays dirty for the next sync.
         postreq.forEach {
            _memCache[it.series]?.get(it.episode)?.takeIf { e -> e.obj == it.position && e.date == it.date }?.dirty = false
         }
      },
      { e ->
         Log.e("PositionManager", "position sync error", e)
      })
   }

   override fun resetSeries(series: String, done: (SeriesResponse) -> Unit, handleError: (Throwable) -> Unit) {
      _anansi
      .api
      .resetSeries(series)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.io())
      .subscribe({
         // The cache is cleared only after a successful response; on error it stays as is.
         _memCache.remove(series)
         done(it)
      }, {
         handleError(it)
      })
   }

   private fun getInexactPosition(position: Int, length: Int): Int {
      var seekTo = position

      // With length 600, 596 becomes 600, 20 becomes 0 and 595 is kept; the end check runs first.
      if (seekTo > length - 5) {             // treat the last few seconds as finished
         seekTo = length
      } else if (seekTo < 30) {              // ignore the initial seconds
         seekTo = 0
      }

      return seekTo
   }
}
