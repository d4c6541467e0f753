/*
 * Shows one series' details and episode list, and lets the user filter episodes, change the
 * favorite flag, reset progress, play or queue the series, and act on single episodes. onCreate
 * reads the series id and title from the intent. The first onResume loads the cover and calls
 * refresh, which fetches the series and hands it to displaySeries. series, episodesAdapter and the
 * _position progress values are read by menu preparation, option handling and the per-episode
 * selector. Media events are received only between onResume and onPause, where the EventBus
 * registration is paired.
 */
package com.bravebex.android.activity

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView
import com.bravebex.android.R
import com.bravebex.android.activity.base.BaseActivity
import com.bravebex.android.activity.base.EXTRA_SERIESID
import com.bravebex.android.activity.base.EXTRA_SERIESNAME
import com.bravebex.android.anansisdk.model.SeriesResponse
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.MediaEvent
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.DateFormat
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.okButton
import org.jetbrains.anko.selector
import org.jetbrains.anko.setContentView

class SeriesDetailActivity : BaseActivity(), SearchView.OnQueryTextListener {

    /**
     * Backed by a notNull delegate, so reading it before onCreate assigns it throws
     * IllegalStateException.
     */
    private var _ui: SeriesDetailActivityUI by Delegates.notNull()

    /**
     * Assigned once in onCreate from the intent extras, which must hold a String under
     * EXTRA_SERIESID.
     */
    private var _seriesId: String by Delegates.notNull()
    private var _seriesTitle: String by Delegates.notNull()

    lateinit var episodesAdapter: EpisodesAdapter
    /**
     * Kept so that displaySeries can show the details item on a menu that was already built.
     */
    private var _menu: Menu? = null
    /**
     * Stays null until the first successful refresh; the menu code checks it before offering
     * actions that need it.
     */
    var series: SeriesResponse? = null
    /**
     * Makes the cover load and the fetch run only on the first onResume, not each time the
     * activity returns to the foreground.
     */
    private var _loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        episodesAdapter = EpisodesAdapter(this)
        _ui = SeriesDetailActivityUI()
        _ui.setContentView(this)

        // A missing extras bundle, or a missing or non-String value, throws here and stops the
        // activity from starting.
        _seriesId = intent.extras!!.get(EXTRA_SERIESID) as String
        _seriesTitle = intent.extras!!.get(EXTRA_SERIESNAME) as String
        title = _seriesTitle
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.series_menu, menu)
        _menu = menu

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The cast is non-null, so a missing menu or search item throws instead of skipping the
        // setup.
        val searchView = menu?.findItem(R.id.menu_item_search)?.actionView as SearchView
        // Lets the search field widen to the full toolbar instead of its default maximum width.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.isSubmitButtonEnabled = true
        searchView.setOnQueryTextListener(this)

        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // The adapter is filtered on every keystroke, so no submit is needed to narrow the list.
        episodesAdapter.setFilter(newText)
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit handling to the SearchView's default behavior.
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.menu_item_reset_series)?.let {
            // Reset is offered only once the series is loaded and at least one episode has a saved
            // position above zero.
            it.isVisible = series != null && episodesAdapter.episodes
                    .any { (_position.getPosition(it) > 0) }
        }

        // A fully played episode before the last one means the series can be resumed
        val lastPlayedIndex = episodesAdapter.episodes.indexOfLast { (_position.getPosition(it) == it.episode.length) }
        // With 5 episodes and index 2 fully played, lastPlayedIndex is 2, which is below 4, so the
        // title is "Resume Series"; if none is played (-1) or only the last one is, it is "Play
        // Series".
        menu?.findItem(R.id.menu_item_play_series)?.let {
            it.title =
                    if (lastPlayedIndex > -1 && lastPlayedIndex < episodesAdapter.episodes.lastIndex)
                        "Resume Series"
                    else
                        "Play Series"
        }
        menu?.findItem(R.id.menu_item_favorite)?.let {
            it.title = if (series?.favorite == true) "Remove from Favorites" else "Add to Favorites"
        }
        // The details item is hidden while no description is known, including before the first
        // load.
        menu?.findItem(R.id.menu_item_details)?.isVisible = series?.description != null

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // The isFinishing check skips the network work when the activity is already closing.
        if (!_loaded && !isFinishing) {
            _ui.title.text = _seriesTitle
            Picasso.get()
                .load("http://assets.covers.example/cover-small/$_seriesId.jpg")
                .error(R.mipmap.default_cover_small)
                .into(_ui.image)

            refresh()
            _loaded = true
        }

        // Registered on every resume and unregistered in onPause, so media events arrive only
        // while the activity is in the foreground.
        EventBus.getDefault().register(this)
    }

    private fun refresh() {
        delayShowLoading("Loading details...")
        // The request runs on the IO scheduler and the result is delivered on the main thread,
        // where the views are changed. Both outcomes cancel the delayed loading indicator.
        _anansi.api.getSeries(_seriesId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    cancelShowLoading()
                    series = it
                    displaySeries()
                },
                {
                    cancelShowLoading()
                    handleError(it)
                })
    }

    override fun onPause() {
        super.onPause()

        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMediaEvent(event: MediaEvent) {
        // Any media event redraws every row so that progress shown in the list follows playback.
        episodesAdapter.notifyDataSetChanged()
    }

    // Episodes not yet fully played, or all episodes once every one has been played
    private fun getResumeSeriesEpisodes() : List<EpisodeInfo> {
        // With positions [full, full, 30, 0] this returns the last two episodes; when every
        // episode is full the filter is empty and all of them are returned.
        val filteredEpisodes = episodesAdapter.episodes
            .filter { _position.getPosition(it) != it.episode.length }

        return if (filteredEpisodes.isEmpty())
            episodesAdapter.episodes.toList()
        else
            filteredEpisodes
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any item not listed below, such as the home button, finishes the activity.
        when (item.itemId) {
            R.id.menu_item_details -> {
                alert(series?.description ?: "No description available.", init = { okButton { } }).show()
            }
            R.id.menu_item_favorite -> {
                Log.d("Favorite", "Clicked")
                // A null series counts as not a favorite, so the add branch runs.
                if (series?.favorite == true) {
                    Log.d("Favorite", "Removing")

                    delayShowLoading("Removing series from favorites...")
                    _anansi.api.removeFavorite(_seriesId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            {
                                Log.d("Favorite", "Success")
                                cancelShowLoading()
                                // Reloading the series after success updates the favorite flag
                                // that the menu title reads.
                                refresh()
                            },
                            {
                                cancelShowLoading()
                                handleError(it)
                            })
                } else {
                    Log.d("Favorite", "Adding")

                    delayShowLoading("Adding series to favorites...")
                    _anansi.api.addFavorite(_seriesId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            {
                                Log.d("Favorite", "Success")
                                cancelShowLoading()
                                refresh()
                            },
                            {
                                cancelShowLoading()
                                handleError(it)
                            })
                }
            }
            R.id.menu_item_reset_series -> {
                val progress =
                    indeterminateProgressDialog("Resetting series progress...").apply { show() }

                // series is non-null here because the reset item is visible only when series is
                // set.
                _position.resetSeries(
                    series!!.slug,
                    {
                        // The callback supplies the updated series, which is redrawn before the
                        // dialog closes.
                        series = it
                        displaySeries()
                        progress.dismiss()
                    },
                    {
                        progress.dismiss()
                        handleError(it)
                    })
            }
            R.id.menu_item_play_series -> {
                // When no media service exists the click is still consumed but nothing plays.
                val mediaService = AnansiApp.instance.mediaService ?: return true

                val episodesToPlay = getResumeSeriesEpisodes()

                mediaService.replaceQueue(episodesToPlay, true)

            }

            R.id.menu_item_queue_series -> {
                val mediaService = AnansiApp.instance.mediaService ?: return true

                val episodesToQueue = getResumeSeriesEpisodes()

                mediaService.queueEpisodes(episodesToQueue)
            }
            else -> finish()
        }
        return true
    }

    fun displaySeries() {
        // Each episode is paired with its parent series; a null episode list becomes an empty one.
        episodesAdapter.episodes = series?.episodeList?.map { EpisodeInfo(series!!, it) } ?: emptyList()
        episodesAdapter.notifyDataSetChanged()

        _ui.genres.text = series!!.genre.joinToString(", ")
        // A min year of 1990 and a max of 1995 give "1990 - 1995"; when they are equal, only the
        // single year is shown.
        _ui.years.text =
                if (series!!.maxYear > series!!.minYear)
                    "${series!!.minYear} - ${series!!.maxYear}"
                else series!!.maxYear.toString()
        _ui.episodes.text = "${series!!.episodes} Episodes:"
        // Uses the medium date style of the device's default locale.
        _ui.dateAdded.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(series!!.dateAdded)
        if (series!!.description != null) {
            // A menu made after this gets the item shown by onPrepareOptionsMenu.
            _menu?.findItem(R.id.menu_item_details)?.isVisible = true
        }
    }

    /**
     * Builds a list of labelled actions based on the episode's progress and queue state, then
     * shows them in a selector and runs the one picked.
     */
    fun episodeClicked(info: EpisodeInfo) {
        class MenuOpt(val text: String, val action: () -> Unit)

        val mediaService = AnansiApp.instance.mediaService ?: return
        val episodeProgress = _position.getPosition(info)

        val options = mutableListOf<MenuOpt>()
        // The play option is left out for the episode that is already current.
        if (info != mediaService.currentEpisode) {
            // For an episode of length 1800, a position of 600 gives "Resume Episode"; a position
            // of 0 or 1800 gives "Play Episode".
            val playEpisodeStr =
                if (episodeProgress > 0 && episodeProgress < info.episode.length)
                    "Resume Episode"
                else
                    "Play Episode"

            options.add(MenuOpt(playEpisodeStr) { mediaService.replaceQueue(listOf(info), true) })
        }

        if (mediaService.isQueued(info)) {
            options.add(MenuOpt("Remove from Queue") { mediaService.dequeueEpisode(info) })
        }
        else {
            options.add(MenuOpt("Queue Episode") { mediaService.queueEpisodes(listOf(info)) })
        }

        // Reset is offered only when there is progress to clear and the episode is not the one
        // playing.
        if (episodeProgress > 0 && info != mediaService.currentEpisode)
            options.add(
                MenuOpt("Reset Progress") {
                    _position.setPosition(info, 0)
                    episodesAdapter.notifyDataSetChanged()
                })

        // Mark as Played is offered only while the position is below the episode length.
        if (episodeProgress < info.episode.length && info != mediaService.currentEpisode)
            options.add(
                MenuOpt("Mark as Played") {
                    _position.setPosition(info, info.episode.length)
                    episodesAdapter.notifyDataSetChanged()
                })

        options.add(
            MenuOpt("Report Problem with Episode") {
                episodesAdapter.reportEpisodeProblem(this, info.series.slug, info.episode.slug)
            })

        // The labels are mapped in list order, so the selector's index i points at the matching
        // action.
        selector(info.episode.title, options.map { it.text }) { _, i ->
            options[i].action()
        }
    }
}
