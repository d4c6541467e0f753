/*
 * Wraps subscription billing and the backend's subscription record in RxJava Observables.
 * getSubscription fetches the backend status once and caches it on the instance; getInventory then
 * uses that record's SKU list to load product and purchase inventory through the checkout.
 * getActiveSubscription asks billing directly for owned subscription purchases. The nested
 * configuration gives billing a verifier that checks each purchase with the backend. The helper
 * and the verifier both get the backend client by injecting from the app container in their init
 * blocks, so the container must be ready before either is constructed.
 */
package com.bravebex.android.model

import android.util.Log

import com.bravebex.android.anansisdk.IAnansi
import com.bravebex.android.anansisdk.model.SubscriptionRequest

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.BasePurchaseVerifier
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.ProductTypes
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.PurchaseVerifier
import org.solovyev.android.checkout.Purchases
import org.solovyev.android.checkout.RequestListener

import space.traversal.kapsule.Injects
import space.traversal.kapsule.inject
import space.traversal.kapsule.required

class SubscriptionHelper(private val checkout: ActivityCheckout, private val requests: BillingRequests) : Injects<AppModule> {
    class AnansiBillingConfiguration(val anansi: IAnansi) : Billing.DefaultConfiguration() {
        /**
         * Created once per configuration, so every getPurchaseVerifier call returns the same
         * verifier.
         */
        private val _verifier = AnansiPurchaseVerifier()

        override fun getPublicKey(): String = "dummykey"
        override fun getPurchaseVerifier(): PurchaseVerifier = _verifier
        fun clearCache() {
            // When the configuration has no cache, nothing is cleared.
            cache?.clear()
        }
    }

    class AnansiPurchaseVerifier : BasePurchaseVerifier(), Injects<AppModule> {
        /**
         * Resolved from the module that init injects.
         */
        private val _anansi: IAnansi by required { anansi }

        init {
            inject(AnansiApp.container)
        }

        /**
         * Sends one validation request per purchase on the io scheduler, merges them and blocks
         * the calling thread until every response arrives. Only purchases matched by token to a
         * response with verified == true reach onSuccess; three purchases with two verified
         * responses yield a list of two.
         */
        override fun doVerify(purchases: MutableList<Purchase>, listener: RequestListener<List<Purchase>>) {
            val resultPurchases = mutableListOf<Purchase>()
            val requests = purchases.map {
                _anansi.api.validateSubscription(SubscriptionRequest(it.token, it.data, it.signature)).subscribeOn(Schedulers.io())
            }

            Observable.merge(requests)
                    .doOnError {
                        Log.e("SubscriptionHelper", "subscription validation error", it)
                    }
                    .blockingForEach {
                        if (it.verified == true) {
                            // find returns the first purchase with that token.
                            val match = purchases.find { p -> p.token == it.token }
                            if (match != null) {
                                resultPurchases.add(match)
                            }
                        }
                    }

            listener.onSuccess(resultPurchases)
        }

    }

    /**
     * Filled by the first getSubscription call that reaches the backend and never cleared here, so
     * later calls reuse that record.
     */
    private var _subscription: SubscriptionInfo? = null

    private val _anansi: IAnansi by required { anansi }

    init {
        inject(AnansiApp.container)
    }

    fun getSubscription(): Observable<SubscriptionInfo> {
        return Observable.create { emitter ->
            //first check for cache
            val checksub = _subscription
            if (checksub != null) {
                emitter.onNext(checksub)
            } else {
                // Blocks the subscribing thread until the backend answers.
                val result = _anansi.api.getSubscription().blockingFirst()
                // Null skus become an empty array, and any status other than the three known
                // strings maps to NONE. googleSource is true only when source is exactly "google".
                val sub = SubscriptionInfo(result.skus ?: arrayOf(), when (result.status) {
                    "trial" -> SubscriptionStatus.TRIAL
                    "active" -> SubscriptionStatus.ACTIVE
                    "expired" -> SubscriptionStatus.EXPIRED
                    else -> SubscriptionStatus.NONE
                }, result.source == "google", result.expires, result.product)
                _subscription = sub
                emitter.onNext(sub)
                emitter.onComplete()
            }
        }
    }

    fun getInventory(): Observable<Inventory.Products> {
        return Observable.create { emitter ->
            val sub = getSubscription().blockingFirst()
            if (sub == null) {
                emitter.onError(Throwable("There was an error loading available subscriptions."))
            } else {
                // Requests all purchases plus subscription details for the SKUs the backend
                // listed.
                val req = Inventory.Request.create().loadAllPurchases().loadSkus(ProductTypes.SUBSCRIPTION, sub.availableSkus.toMutableList())
                checkout.loadInventory(req, {
                    emitter.onNext(it)
                    emitter.onComplete()
                })

            }
        }
    }

    fun getActiveSubscription(): Observable<PurchaseEnvelope> {
        return Observable.create { emitter ->
            requests.getAllPurchases(ProductTypes.SUBSCRIPTION, object : EmptyRequestListener<Purchases>() {
                override fun onSuccess(result: Purchases) {
                    // The first purchase in PURCHASED state, or null if there is none; it is still
                    // wrapped, so the Observable emits either way.
                    val activeSub = result.list.find { it.state == Purchase.State.PURCHASED }
                    emitter.onNext(PurchaseEnvelope(activeSub))
                    emitter.onComplete()
                }

                // Only the exception is forwarded; the billing response code is dropped.
                override fun onError(response: Int, e: Exception) {
                    emitter.onError(e)
                }
            })
        }
    }

}
