/*
 * Wraps one optional Purchase so it can be passed as a single value.
 */
package com.bravebex.android.model

import org.solovyev.android.checkout.Purchase

data class PurchaseEnvelope(val purchase: Purchase?)
