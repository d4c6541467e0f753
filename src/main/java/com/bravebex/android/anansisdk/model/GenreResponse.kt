/*
 * One entry in the array that getGenres returns, with its series count.
 */
package com.bravebex.android.anansisdk.model

data class GenreResponse(val slug: String, val name: String, val seriesCount: Int)
