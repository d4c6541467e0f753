package com.bravebex.android.anansisdk.model

import java.util.Date

/**
 * Body of getNews. The news screen shows the items in the order given.
 */
data class NewsResponse(val items: List<NewsItem>) {
    data class NewsItem(val title: String, val date: Date, val content: String)
}
