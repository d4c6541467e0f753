// Stands in for the Play Store's in-app billing service that Checkout binds (action BIND_ACTION,
// package PACKAGE) and calls through IInAppBillingService: it knows a few subscription products,
// holds no purchases and never completes one (the purchase screen always ends cancelled): unpaid.
package com.android.vending.billing

import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Answers Checkout's billing calls without ever selling: where the Play Store returns a BUY_INTENT
 * for a known product, getBuyIntent here gives only RESULT_USER_CANCELED, or
 * RESULT_ITEM_UNAVAILABLE for an unknown SKU or type. getPurchases and getPurchaseHistory always
 * list no purchases. consumePurchase reports RESULT_OK for any token, while the Play Store fails
 * when the user does not own the item.
 */
open class PlayStoreBillingStandIn : IInAppBillingService.Stub() {

    class Product(val sku: String, val type: String, val title: String, val description: String,
                  val priceMicros: Long, val currency: String, val period: String) {
        fun toJson(): String = JSONObject()
            .put("productId", sku)
            .put("type", type)
            .put("price", NumberFormat.getCurrencyInstance(Locale.US).apply { currency = Currency.getInstance(this@Product.currency) }
                .format(priceMicros / 1_000_000.0))
            .put("price_amount_micros", priceMicros)
            .put("price_currency_code", currency)
            .put("title", title)
            .put("description", description)
            .put("subscriptionPeriod", period)
            .toString()
    }

    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?): Int =
        if (type == TYPE_SUBS || type == TYPE_INAPP) RESULT_OK else RESULT_BILLING_UNAVAILABLE

    override fun isBillingSupportedExtraParams(apiVersion: Int, packageName: String?, type: String?, extraParams: Bundle?): Int =
        isBillingSupported(apiVersion, packageName, type)

    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle {
        val skus = skusBundle?.getStringArrayList("ITEM_ID_LIST") ?: return answer(RESULT_DEVELOPER_ERROR)
        val details = PRODUCTS.filter { it.type == type && it.sku in skus }.map { it.toJson() }
        return answer(RESULT_OK).apply { putStringArrayList("DETAILS_LIST", ArrayList(details)) }
    }

    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle =
        answer(RESULT_OK).apply {
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", arrayListOf())
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", arrayListOf())
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", arrayListOf())
        }

    override fun getPurchaseHistory(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?, extraParams: Bundle?): Bundle =
        getPurchases(apiVersion, packageName, type, continuationToken)

    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?): Bundle =
        answer(if (PRODUCTS.any { it.sku == sku && it.type == type }) RESULT_USER_CANCELED else RESULT_ITEM_UNAVAILABLE)

    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String?, oldSkus: List<String>?, newSku: String?, type: String?, developerPayload: String?): Bundle =
        getBuyIntent(apiVersion, packageName, newSku, type, developerPayload)

    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?, extraParams: Bundle?): Bundle =
        getBuyIntent(apiVersion, packageName, sku, type, developerPayload)

    override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?): Int = RESULT_OK

    override fun stub(apiVersion: Int, packageName: String?, type: String?): Int = RESULT_BILLING_UNAVAILABLE

    private fun answer(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    companion object {
        const val BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND"
        const val PACKAGE = "com.android.vending"
        const val TYPE_SUBS = "subs"
        const val TYPE_INAPP = "inapp"
        const val RESULT_OK = 0
        const val RESULT_USER_CANCELED = 1
        const val RESULT_BILLING_UNAVAILABLE = 3
        const val RESULT_ITEM_UNAVAILABLE = 4
        const val RESULT_DEVELOPER_ERROR = 5

        /** The products on sale; their SKUs match the ones the API server stand-in offers. */
        val PRODUCTS = listOf(
            Product("bravebex_monthly", TYPE_SUBS, "Monthly Subscription (Bravebex)", "Unlimited listening, billed monthly.", 2_990_000, "USD", "P1M"),
            Product("bravebex_yearly", TYPE_SUBS, "Yearly Subscription (Bravebex)", "Unlimited listening, billed yearly.", 29_990_000, "USD", "P1Y")
        )

        /** The intent Checkout binds with. */
        fun bindIntent(): Intent = Intent(BIND_ACTION).setPackage(PACKAGE)
    }
}
