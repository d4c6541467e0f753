/*
 * Checks that the billing config's purchase verifier passes on only the purchases the server
 * verifies. The stub server answers every Google subscription post with verified false, so both
 * purchases are expected to be dropped, leaving an empty list.
 */
package com.bravebex.android

import com.bravebex.android.model.AnansiApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Purchase

@RunWith(RobolectricTestRunner::class)
class SubscriptionHelperTest {
    /**
     * Purchase's (data, signature) constructor is not public, so reflection builds one from JSON
     * with the given token.
     */
    private fun purchase(token: String) = Purchase::class.java.getDeclaredConstructor(String::class.java, String::class.java)
        .apply { isAccessible = true }
        .newInstance("""{"productId":"bravebex_monthly","purchaseToken":"$token","purchaseState":0,"purchaseTime":1}""", "sig")

    @Test fun verifierDropsPurchasesTheServerDoesNotVerify() {
        signUp()
        var verified: List<Purchase>? = null
        AnansiApp.container.billingConfig.purchaseVerifier.verify(listOf(purchase("tok-1"), purchase("tok-2")),
            object : EmptyRequestListener<List<Purchase>>() { override fun onSuccess(result: List<Purchase>) { verified = result } })
        // The verifier answers through the listener once the server replies, so this waits for the
        // result.
        idleUntil { verified != null }
        assertEquals(emptyList<Purchase>(), verified)
    }
}
