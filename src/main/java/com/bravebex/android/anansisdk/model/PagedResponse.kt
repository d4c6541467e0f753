package com.bravebex.android.anansisdk.model

/**
 * One page of results; total counts every match, not just this page.
 */
data class PagedResponse<T>(val total: Int, val results: Array<T>)
