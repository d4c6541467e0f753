/*
 * Shows a list of SeriesResponse items in a RecyclerView. Row views come from SeriesItemUI, whose
 * root view must carry the ViewHolder as its tag. merge and clear change the list without
 * notifying, so callers must call notifyDataSetChanged themselves. ViewHolder.bind shows either
 * one series' details or, when given null, only a progress bar.
 */
package com.bravebex.android.activity.base

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravebex.android.R
import com.bravebex.android.activity.SeriesDetailActivity
import com.bravebex.android.anansisdk.model.SeriesResponse
import com.squareup.picasso.Picasso

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.sdk27.coroutines.onClick

class SeriesAdapter : RecyclerView.Adapter<SeriesAdapter.ViewHolder>() {

    /**
     * Items are kept in the order merge received them.
     */
    private val _series: MutableList<SeriesResponse> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val ui = SeriesItemUI()
        // The cast throws if the root view's tag is not a ViewHolder.
        return ui.createView(AnkoContext.create(parent.context, parent)).tag as ViewHolder
    }


    override fun getItemCount(): Int {
        return _series.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position == _series.size) {
            holder.bind(null)
        } else {
            holder.bind(_series[position])
        }
    }

    /**
     * Appends without checking for duplicates, so an item merged twice appears twice.
     */
    fun merge(series: Array<SeriesResponse>) {
        _series.addAll(series)
    }

    fun clear() {
        _series.clear()
    }

    class ViewHolder(
            val view: View,
            val image: ImageView,
            val name: TextView,
            val details: TextView,
            val btn: Button,
            val progress: ProgressBar) : RecyclerView.ViewHolder(view) {

        /**
         * Each branch sets every child's visibility, so a recycled row never keeps state from its
         * previous binding.
         */
        fun bind(series: SeriesResponse?) {
            if (series != null) {

                progress.visibility = View.GONE
                image.visibility = View.VISIBLE
                name.visibility = View.VISIBLE
                details.visibility = View.VISIBLE
                btn.visibility = View.VISIBLE

                // Cover is loaded by slug; a failed load shows the bundled default cover.
                Picasso.get().load("http://assets.covers.example/cover-small/${series.slug}.jpg")
                        .error(R.mipmap.default_cover_small)
                        .into(image)
                name.text = series.title
                // Example: genre ["Drama"] with 12 episodes gives "Drama" above "12 episodes"; an
                // empty genre list leaves the first line blank.
                details.text = "${series.genre.firstOrNull() ?: ""}\n${series.episodes} episodes"
                // The listener is replaced on each bind, so a recycled row opens the series
                // currently bound to it.
                btn.onClick {
                    val intent = Intent(view.context, SeriesDetailActivity::class.java)
                    intent.putExtra(EXTRA_SERIESID, series.slug)
                    intent.putExtra(EXTRA_SERIESNAME, series.title)
                    view.context.startActivity(intent)
                }

            } else {

                image.visibility = View.GONE
                name.visibility = View.GONE
                details.visibility = View.GONE
                btn.visibility = View.GONE
                progress.visibility = View.VISIBLE

            }
        }
    }

}
