/*
 * Subscription data; only status and source are non-null.
 */
package com.bravebex.android.anansisdk.model

import java.util.Date

/**
 * Generated equals compares skus by array reference.
 */
data class SubscriptionResponse(
    val skus: Array<String>?,
    val status: String,
    val source: String,
    val verified: Boolean?,
    val expires: Date?,
    val product: String?,
    val token: String?
)
