/*
 * Shows genres as a list of rows, each with the genre name and its series count, and opens
 * CloseableSeriesActivity for the tapped genre. GenresItemUI builds each row and stores a
 * ViewHolder in the root view's tag. onCreateViewHolder casts that tag back, and onBindViewHolder
 * fills the holder from the genres array by position. The item count always equals the current
 * array's size, and setData or the genres property replaces that array.
 */
package com.bravebex.android.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravebex.android.activity.base.EXTRA_GENRE
import com.bravebex.android.activity.base.EXTRA_GENREDISPLAY
import com.bravebex.android.anansisdk.model.GenreResponse
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.sdk27.coroutines.onClick

class GenresAdapter : RecyclerView.Adapter<GenresAdapter.ViewHolder>() {

    var genres: Array<GenreResponse> = arrayOf()

    // GenresItemUI stores the ViewHolder in the root view's tag
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = GenresItemUI().run {
        createView(AnkoContext.create(parent.context, parent)).tag as ViewHolder
    }

    override fun getItemCount(): Int {
        return genres.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(genres[position])
    }


    class ViewHolder(val view: View, val name: TextView, val count: TextView) : RecyclerView.ViewHolder(view) {

        fun bind(genre: GenreResponse) {

            name.text = genre.name
            // The count is wrapped in parentheses, so a seriesCount of 12 shows as "(12)".
            count.text = "(${genre.seriesCount})"

            // The click handler is set again on every bind, so a recycled row opens the genre it
            // now shows rather than one it showed earlier.
            view.onClick {
                val intent = Intent(view.context, CloseableSeriesActivity::class.java)
                // The slug goes under EXTRA_GENRE, and the readable name goes under
                // EXTRA_GENREDISPLAY.
                intent.putExtra(EXTRA_GENRE, genre.slug)
                intent.putExtra(EXTRA_GENREDISPLAY, genre.name)
                view.context.startActivity(intent)
            }
        }
    }

    fun setData(genres: Array<GenreResponse>) {
        this.genres = genres
    }
}
