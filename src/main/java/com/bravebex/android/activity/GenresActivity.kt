/*
 * Loads the genre list each time the screen resumes and feeds it into the GenresAdapter that the
 * layout attaches to its list. The request runs on an io thread and delivers its results on the
 * main thread. A loading message is scheduled first and cancelled on both success and failure.
 * onPause disposes the request, so no result arrives after the screen leaves the foreground.
 */
package com.bravebex.android.activity

import android.os.Bundle

import com.bravebex.android.activity.base.BaseDrawerActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class GenresActivity : BaseDrawerActivity<GenresActivity>(GenresActivityUI())  {

    val genresAdapter = GenresAdapter()
    private var _genresRequest: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Genres"
    }

    override fun onResume() {
        super.onResume()
        delayShowLoading("Loading genres...")

        // The Disposable is stored so onPause can cancel the request. Each resume overwrites it
        // with the new request.
        _genresRequest = _anansi.api.getGenres()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        {itemsList ->
                            cancelShowLoading()
                            genresAdapter.setData(itemsList)
                            // After the new list is set, notifying redraws every row.
                            genresAdapter.notifyDataSetChanged()
                        },
                        { e->
                            cancelShowLoading()
                            handleError(e)
                        }
                )
    }

    override fun onPause() {
        super.onPause()
        // onResume asks again, so an answer still pending when the screen pauses is dropped.
        _genresRequest?.dispose()
    }
}
