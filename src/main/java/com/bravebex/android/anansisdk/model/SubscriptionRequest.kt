package com.bravebex.android.anansisdk.model

/**
 * Body of validateSubscription, taken from a Play purchase.
 */
data class SubscriptionRequest(val token: String, val data: String, val signature: String)
