/*
 * Exercises RyderBillingModule through JsApp as the JS app would, against the test Play Store,
 * which cancels purchases unless PlayStore.paid is set. JUnit builds a new instance per test, so
 * each test starts with a resumed MainActivity. PlayStore.owned is a process-wide object, however,
 * and keeps purchases across tests. Rejections are checked by code only.
 */
package mx.com.galvalin.pro

import com.android.billingclient.api.PlayStore
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RyderBillingModuleTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val js = JsApp(RuntimeEnvironment.getApplication() as MainApplication)
    /**
     * The fields the module must send JS for pro_monthly.
     */
    private val monthly = mapOf("sku" to "pro_monthly", "title" to "Galvalin Pro mensual",
        "priceText" to "MX$99.00", "offerToken" to "pro-monthly-trial")

    /**
     * Null is allowed because ReadableArray holds Any?, so tests can pass ids JS might send as
     * null.
     */
    private fun skus(vararg ids: String?) = ReadableArray(mutableListOf(*ids))
    private fun code(outcome: Any?) = (outcome as Rejection).code
    private fun items(outcome: Any?) = (outcome as ReadableArray).items

    @Test
    fun initConnectionConnectsOnceAndOtherCallsWaitForIt() {
        // Until initConnection, each other method rejects with BILLING_NOT_READY; a repeated
        // initConnection still resolves true.
        assertEquals("BILLING_NOT_READY", code(js.call("getSubscriptions", skus("pro_monthly"))))
        assertEquals("BILLING_NOT_READY", code(js.call("requestSubscription", "pro_monthly", "")))
        assertEquals("BILLING_NOT_READY", code(js.call("acknowledgePurchase", "token")))
        assertEquals("BILLING_NOT_READY", code(js.call("getAvailableSubscriptions")))
        assertEquals(true, js.call("initConnection"))
        assertEquals(true, js.call("initConnection"))
    }

    @Test
    fun getSubscriptionsResolvesTheCatalogueProductsOfTheUsableIds() {
        js.call("initConnection")
        // Empty, null and unknown ids add nothing, so these four ids give one product.
        assertEquals(listOf(monthly), items(js.call("getSubscriptions", skus("pro_monthly", "", null, "unknown"))))
        // A product without an offer still appears, with empty priceText and offerToken rather
        // than nulls.
        assertEquals(listOf(mapOf("sku" to "pro_legacy", "title" to "Galvalin Pro (sin oferta)", "priceText" to "", "offerToken" to "")),
            items(js.call("getSubscriptions", skus("pro_legacy"))))
        // Ids that are all blank or null resolve an empty array, not a rejection.
        assertEquals(emptyList<Any>(), items(js.call("getSubscriptions", skus(" ", null))))
    }

    @Test
    fun unpaidPurchaseOpensThenEndsCancelled() {
        js.call("initConnection")
        // A purchase needs the product loaded by getSubscriptions first.
        assertEquals("SKU_NOT_LOADED", code(js.call("requestSubscription", "pro_monthly", "")))
        js.call("getSubscriptions", skus("pro_monthly"))
        // Both are @ReactMethods taking no Promise. Events still reach js.events afterwards,
        // because the context calls every jsEventListener regardless of these counts.
        js.host.call("RyderPlayBilling", "addListener", "ryderBillingPurchaseError")
        js.host.call("RyderPlayBilling", "removeListeners", 1)
        // Resolves true once the flow launches. With paid off, the test Play Store then posts
        // USER_CANCELED, which JsApp's looper idle delivers as the event below.
        assertEquals(true, js.call("requestSubscription", "pro_monthly", ""))
        // Code 1 is BillingResponseCode.USER_CANCELED, reported with cancelled true.
        assertEquals(listOf("ryderBillingPurchaseError" to
            mapOf("code" to 1, "cancelled" to true, "message" to "Google Play Billing error (1)")), js.events)
        // Pausing clears the context's current activity, leaving the purchase nowhere to open.
        activity.pause()
        assertEquals("NO_ACTIVITY", code(js.call("requestSubscription", "pro_monthly", "")))
    }

    @Test
    fun paidPurchaseIsOwnedUntilAcknowledged() {
        js.call("initConnection")
        js.call("getSubscriptions", skus("pro_yearly"))
        // paid is process-wide, so finally turns it off again and other tests keep cancelling.
        PlayStore.paid = true
        try {
            assertEquals(true, js.call("requestSubscription", "pro_yearly", "pro-yearly-base"))
        } finally {
            PlayStore.paid = false
        }
        val (name, purchase) = js.events.single()
        assertEquals("ryderBillingPurchaseUpdated", name)
        val token = (purchase as Map<*, *>)["purchaseToken"]
        // PlayStore.owned may hold earlier tests' purchases, so this test's purchase is found by
        // its token.
        fun owned() = items(js.call("getAvailableSubscriptions")).map { it as Map<*, *> }.single { it["purchaseToken"] == token }
        assertEquals(listOf("pro_yearly", false), owned().let { listOf(it["productId"], it["isAcknowledged"]) })
        assertEquals(true, js.call("acknowledgePurchase", token))
        assertEquals(true, owned()["isAcknowledged"])
        // The test Play Store answers ITEM_NOT_OWNED for a token it never sold, and JS sees it as
        // BILLING_ACK.
        assertEquals("BILLING_ACK", code(js.call("acknowledgePurchase", "unknown-token")))
    }

    @Test
    fun endConnectionDropsTheProductCache() {
        js.call("initConnection")
        js.call("getSubscriptions", skus("pro_monthly"))
        assertEquals(true, js.call("endConnection"))
        assertEquals(true, js.call("initConnection"))
        // endConnection dropped the loaded products, so after reconnecting a purchase fails until
        // getSubscriptions loads them again.
        assertEquals("SKU_NOT_LOADED", code(js.call("requestSubscription", "pro_monthly", "")))
        assertEquals(listOf(monthly), items(js.call("getSubscriptions", skus("pro_monthly"))))
        assertEquals(true, js.call("requestSubscription", "pro_monthly", ""))
    }
}
