/*
 * Wraps a cached value with its creation time; new entries start dirty.
 */
package com.bravebex.android.model

import java.io.Serializable
import java.util.Date

data class CacheEntry<out T>(
        val obj: T,
        val date: Date = Date(),
        var dirty: Boolean = true) : Serializable
