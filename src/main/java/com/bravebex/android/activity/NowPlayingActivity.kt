/*
 * Shows the playback screen for the app's media service: a two-page pager for the current episode
 * and the episode queue, transport buttons, and a seek bar with elapsed and total time labels.
 * updateUi reads all state from AnansiApp.instance.mediaService on resume and on each MediaEvent,
 * which EventBus delivers on the main thread. Between onResume and onPause, a handler loop also
 * refreshes the seek bar once a second during playback. The _draggingProgress flag, set by the
 * seek bar touch callbacks, stops both paths from overwriting the bar mid-drag; a seek is
 * committed on release or through setPosition.
 */
package com.bravebex.android.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.SeekBar

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.bravebex.android.R
import com.bravebex.android.activity.base.BaseActivity
import com.bravebex.android.activity.base.EXTRA_SERIESID
import com.bravebex.android.activity.base.EXTRA_SERIESNAME
import com.bravebex.android.activity.components.CurrentEpisodeFragment
import com.bravebex.android.activity.components.UpNextFragment
import com.bravebex.android.activity.components.updateCtrlButton
import com.bravebex.android.activity.components.updateNextButton
import com.bravebex.android.activity.components.updatePlayButton
import com.bravebex.android.mediaservice.MediaState
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.MediaEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.setContentView

/**
 * Shown in both time labels when playback is stopped.
 */
const val NO_TIME_INDICATOR = "--:--"

/**
 * Sizes passed to the shared button helpers in updateUi: the larger one for the play button, the
 * smaller one for skip and stop.
 */
const val BIGPLAYER_BUTTON_SIZE = 85
const val BIGPLAYER_BUTTON_SMALL_SIZE = 60
const val BIGPLAYER_SKIP_BUTTON_SIZE = 50
const val BIGPLAYER_HEIGHT = 160

@Suppress("DEPRECATION")
class NowPlayingActivity : BaseActivity(), SeekBar.OnSeekBarChangeListener {

	private lateinit var _ui: NowPlayingActivityUI
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; while set, neither the periodic
	 * tick nor updateUi touches the seek bar's progress.
	 */
	private var _draggingProgress: Boolean = false
	private var _resumed: Boolean = false
	/**
	 * Built on the thread that creates the activity, so the posted progress tick runs there;
	 * onPause clears every pending callback.
	 */
	private val _progressHandler = Handler()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		_ui = NowPlayingActivityUI()
		_ui.setContentView(this)
		_ui.pager.adapter = NowPlayingPagerAdapter()
		this.title = "Now Playing"
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		super.onCreateOptionsMenu(menu)
		menuInflater.inflate(R.menu.now_playing_menu, menu)
		return true
	}
	override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
		val mediaService = AnansiApp.instance.mediaService
		// Series details needs a current episode and shuffling needs at least two episodes; a
		// missing service counts as zero episodes, so both items are disabled.
		menu?.findItem(R.id.menu_item_series_details)?.isEnabled = mediaService?.currentEpisode != null
		menu?.findItem(R.id.menu_item_randomize_queue)?.isEnabled = (mediaService?.episodeCount ?: 0) > 1
		return super.onPrepareOptionsMenu(menu)
	}

	/**
	 * Positions must stay within getCount's 2 pages; any other index throws.
	 */
	inner class NowPlayingPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {
		override fun getItem(position: Int): Fragment {
			return when (position) {
				0 -> CurrentEpisodeFragment()
				1 -> UpNextFragment()
				else -> throw NotImplementedError()
			}
		}

		override fun getPageTitle(position: Int): CharSequence {
			return when(position) {
				0 -> "Current Episode"
				1 -> "Episode Queue"
				else -> throw NotImplementedError()
			}
		}

		override fun getCount(): Int {
			return 2
		}
	}

	/**
	 * For example, 125 gives "2:05"; minutes never roll into hours, so 3725 gives "62:05".
	 */
	private fun timeStamp(seconds: Int): String {
		val m = seconds / 60
		val s = seconds % 60
		return String.format("%d:%02d", m, s)
	}

	override fun onResume() {
		super.onResume()
		// An intent carrying the "Queue" extra opens on the queue page without the swipe
		// animation.
		if (intent.hasExtra("Queue"))
			_ui.pager.setCurrentItem(1, false)
		updateUi()
		// Registered here and unregistered in onPause, so media events only refresh the screen
		// while it is in the foreground.
		EventBus.getDefault().register(this)
		_resumed = true

		// This runs at once on the UI thread, then reposts itself every 1000 ms through the
		// handler until onPause removes it.
		runOnUiThread(object: Runnable {
			override fun run() {
				val mediaService = AnansiApp.instance.mediaService
				if (mediaService?.mediaState == MediaState.PLAYING) {
					if (!_draggingProgress) {
						// The same value feeds the seek bar and timeStamp, so the service position
						// and the episode length used as max share timeStamp's unit of seconds.
						val pos = AnansiApp.instance.mediaService?.getCurrentPosition() ?: 0
						_ui.progress.progress = pos
						_ui.currentTime.text = timeStamp(pos)
					}
				}
				// Reposts even when not playing, so the loop keeps running until onPause removes
				// it.
				_progressHandler.postDelayed(this, 1000)
			}
		})
	}

	override fun onPause() {
		super.onPause()
		EventBus.getDefault().unregister(this)
		_progressHandler.removeCallbacksAndMessages(null)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onMediaEvent(event: MediaEvent) {
		updateUi()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.menu_item_series_details) {
			val episode = AnansiApp.instance.mediaService?.currentEpisode
			if (episode != null) {
				val intent = Intent(this, SeriesDetailActivity::class.java)
				intent.putExtra(EXTRA_SERIESID, episode.series.slug)
				intent.putExtra(EXTRA_SERIESNAME, episode.series.title)
				startActivity(intent)
				// Finishing after the launch keeps Back from returning to this screen.
				this.finish()
			}
		} else if (item.itemId == R.id.menu_item_randomize_queue) {
			val mediaService = AnansiApp.instance.mediaService
			mediaService?.randomizeQueue()
		} else {
			// Any other item, including Up, just closes the screen.
			this.finish()
			// nothing below this activity in the task, so go back to the main screen
			if (isTaskRoot) {
				startActivity(Intent(this, MainSeriesActivity::class.java))
			}
		}
		return true
	}

	/**
	 * Moves from the seek bar's current value, not the service position, and clamps to 0 through
	 * the episode length: with length 600, progress 590 and diff 30 give 600; progress 10 and diff
	 * -30 give 0.
	 */
	fun setPosition(diff: Int) {
		val mediaService = AnansiApp.instance.mediaService
		if (mediaService != null) {
			val episode = mediaService.currentEpisode
			if (episode != null) {
				var pos = _ui.progress.progress + diff
				if (pos > episode.episode.length)
					pos = episode.episode.length
				if (pos < 0)
					pos = 0
				_ui.progress.progress = pos
				_position.setPosition(episode, pos)
				mediaService.seekToPosition(pos)
				// The label is read back from the service after the seek.
				_ui.currentTime.text = timeStamp(mediaService.getCurrentPosition())
			}
		}
	}

	fun updateUi() {
		val mediaService = AnansiApp.instance.mediaService ?: return

		updatePlayButton(_ui.playButton, BIGPLAYER_BUTTON_SIZE)
		updateNextButton(_ui.skipButton, BIGPLAYER_BUTTON_SMALL_SIZE)
		updateCtrlButton(_ui.stopButton, R.drawable.icon_stop, BIGPLAYER_BUTTON_SMALL_SIZE)
		// Forward and rewind are enabled only when nothing is loading and the queue is not empty.
		val mediaMounted = mediaService.mediaState != MediaState.LOADING && mediaService.episodeCount > 0
		_ui.fwdButton.isEnabled = mediaMounted
		_ui.revButton.isEnabled = mediaMounted

		if (mediaService.mediaState == MediaState.STOPPED) {
			_ui.progress.isEnabled = false
			// Max and progress are both zeroed, so the bar is empty while stopped.
			_ui.progress.max = 0
			_ui.progress.progress = 0
			_ui.currentTime.text = NO_TIME_INDICATOR
			_ui.totalTime.text = NO_TIME_INDICATOR
		} else {
			_ui.progress.isEnabled = true
			if (mediaService.mediaState == MediaState.LOADING) {
				// While loading, the bar is indeterminate, its max is left as it was, and its
				// progress is not set.
				_ui.progress.isIndeterminate = true
			} else {
				_ui.progress.isIndeterminate = false
				_ui.progress.max = mediaService.currentEpisode?.episode?.length ?: 0
			}

			if (!_draggingProgress && mediaService.mediaState != MediaState.LOADING)
				_ui.progress.progress = mediaService.getCurrentPosition()
			_ui.currentTime.text = timeStamp(mediaService.getCurrentPosition())
			// Total time comes from the episode's duration text; with no current episode it is
			// null.
			_ui.totalTime.text = mediaService.currentEpisode?.duration
		}
}

	override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
		if (fromUser)
			// Only user drags update the label, so the user sees the target time before releasing.
			_ui.currentTime.text = timeStamp(progress)
	}

	override fun onStartTrackingTouch(seekBar: SeekBar?) {
		_draggingProgress = true
	}

	override fun onStopTrackingTouch(seekBar: SeekBar?) {
		// The flag is cleared first so the periodic tick can move the bar again; the position is
		// recorded only if there is a current episode, but the seek always happens.
		_draggingProgress = false
		val mediaService = AnansiApp.instance.mediaService ?: return
		val pos = _ui.progress.progress
		val episode = mediaService.currentEpisode
		if (episode != null)
			_position.setPosition(episode, pos)
		mediaService.seekToPosition(_ui.progress.progress)
	}

}
