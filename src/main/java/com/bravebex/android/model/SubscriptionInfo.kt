/*
 * Holds the subscription status, expiry, current SKU and purchasable SKUs.
 */
package com.bravebex.android.model

import java.util.Date

data class SubscriptionInfo(var availableSkus: Array<String>, val status : SubscriptionStatus, val googleSource: Boolean, val expires: Date?, val sku: String?) {
}
