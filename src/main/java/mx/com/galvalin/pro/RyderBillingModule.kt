/*
 * Bridges Google Play Billing subscriptions to JavaScript as the native module RyderPlayBilling.
 * ensureClient creates one BillingClient lazily, and every method shares it. The query, purchase
 * and acknowledge methods reject with BILLING_NOT_READY until that client is connected, which
 * initConnection does. getSubscriptions fills productCache, and requestSubscription can only
 * launch a purchase for a SKU already cached there. Purchase outcomes arrive later through
 * onPurchasesUpdated as device events, not through the requestSubscription promise. endConnection
 * drops both client and cache.
 */
package mx.com.galvalin.pro

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The module is also the PurchasesUpdatedListener of its own client, so purchase results from any
 * flow it launches come back to onPurchasesUpdated.
 */
class RyderBillingModule(private val reactCtx: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactCtx), PurchasesUpdatedListener {

    /**
     * Null until the first ensureClient call and again after endConnection; only endConnection
     * reads it directly, and every other method goes through ensureClient.
     */
    private var billingClient: BillingClient? = null
    /**
     * Maps productId to the ProductDetails last returned by getSubscriptions; requestSubscription
     * needs these objects because a billing flow is built from ProductDetails, not from an id.
     */
    private val productCache = ConcurrentHashMap<String, ProductDetails>()

    /**
     * Sends an event only while a React instance is active; with none, or if emitting throws, the
     * event is dropped without any error reaching JS.
     */
    private fun emitEvent(eventName: String, params: WritableMap) {
        try {
            if (reactCtx.hasActiveReactInstance()) {
                reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(eventName, params)
            }
        } catch (_: Exception) {}
    }

    /**
     * The name JavaScript uses to find this module among the native modules.
     */
    override fun getName(): String = "RyderPlayBilling"

    /**
     * Returns the existing client or builds a new one; building does not connect, so callers still
     * have to check isReady.
     */
    private fun ensureClient(): BillingClient {
        billingClient?.let { return it }

        // Pending purchases are enabled for one-time products and prepaid plans, so Play may
        // report purchases in a pending state; onPurchasesUpdated and getAvailableSubscriptions
        // pass only PURCHASED ones to JS.
        val pendingParams =
                PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .enablePrepaidPlans()
                        .build()

        // The new client is stored before it is returned so that later calls reuse it.
        return BillingClient.newBuilder(reactCtx)
                .setListener(this)
                .enablePendingPurchases(pendingParams)
                .enableAutoServiceReconnection()
                .build()
                .also { billingClient = it }
    }

    @ReactMethod
    fun initConnection(promise: Promise) {
        try {
            val client = ensureClient()
            // An already connected client resolves at once, so repeated calls do not start a
            // second connection.
            if (client.isReady) {
                promise.resolve(true)
                return
            }

            // Only the first of setup-finished or disconnected settles the promise; a disconnect
            // that follows a successful setup is ignored here.
            val called = AtomicBoolean(false)
            client.startConnection(
                    object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            if (!called.compareAndSet(false, true)) return
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                promise.resolve(true)
                            } else {
                                // The message falls back to the response code when debugMessage is
                                // null, e.g. code 3 gives "Billing setup failed (3)".
                                promise.reject(
                                        "BILLING_INIT",
                                        billingResult.debugMessage
                                                ?: "Billing setup failed (${billingResult.responseCode})"
                                )
                            }
                        }

                        override fun onBillingServiceDisconnected() {
                            if (!called.compareAndSet(false, true)) return
                            promise.reject(
                                    "BILLING_DISCONNECTED",
                                    "Google Play Billing service disconnected"
                            )
                        }
                    }
            )
        } catch (e: Exception) {
            // Covers exceptions thrown while building or starting the client; failures after that
            // arrive only through the listener.
            promise.reject("BILLING_INIT_EX", e.message, e)
        }
    }

    @ReactMethod
    fun endConnection(promise: Promise) {
        try {
            // Discards the client and the cached product details, so initConnection and
            // getSubscriptions must both run again before a purchase can be launched.
            billingClient?.endConnection()
            billingClient = null
            productCache.clear()
            promise.resolve(true)
        } catch (e: Exception) {
            // A failure resolves to false instead of rejecting, so JS receives a value rather than
            // an error.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getSubscriptions(skus: ReadableArray, promise: Promise) {
        try {
            val client = ensureClient()
            if (!client.isReady) {
                promise.reject("BILLING_NOT_READY", "BillingClient is not ready")
                return
            }

            val products = mutableListOf<QueryProductDetailsParams.Product>()
            // Null or blank entries are skipped, and every remaining id is queried as a
            // subscription product.
            for (i in 0 until skus.size()) {
                val sku = skus.getString(i)
                if (!sku.isNullOrBlank()) {
                    products.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(sku)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                    )
                }
            }

            // With no usable ids, Play is not queried and an empty array is returned.
            if (products.isEmpty()) {
                promise.resolve(Arguments.createArray())
                return
            }

            val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()

            // The promise settles in this callback after the method has returned; a non-OK result
            // rejects with BILLING_QUERY.
            client.queryProductDetailsAsync(params) { billingResult, queryResult ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    promise.reject(
                            "BILLING_QUERY",
                            billingResult.debugMessage
                                    ?: "Query failed (${billingResult.responseCode})"
                    )
                    return@queryProductDetailsAsync
                }

                val result = Arguments.createArray()
                // Each returned product replaces any earlier cache entry with the same id; ids
                // that Play does not return are neither cached nor included in the result.
                queryResult.productDetailsList.orEmpty().forEach { product: ProductDetails ->
                    productCache[product.productId] = product

                    val map = Arguments.createMap()
                    map.putString("sku", product.productId)
                    map.putString("title", product.title)

                    // Only the first offer is exposed, priced by its last pricing phase: for
                    // phases [free trial, intro, regular], the regular price is shown. With no
                    // offers, both priceText and offerToken are empty strings.
                    val firstOffer = product.subscriptionOfferDetails?.firstOrNull()
                    val offerToken = firstOffer?.offerToken ?: ""
                    val phase = firstOffer?.pricingPhases?.pricingPhaseList?.lastOrNull()
                    val priceText = phase?.formattedPrice ?: ""

                    map.putString("priceText", priceText)
                    map.putString("offerToken", offerToken)
                    result.pushMap(map)
                }

                promise.resolve(result)
            }
        } catch (e: Exception) {
            promise.reject("BILLING_QUERY_EX", e.message, e)
        }
    }

    @ReactMethod
    fun requestSubscription(sku: String, offerToken: String, promise: Promise) {
        try {
            val client = ensureClient()
            if (!client.isReady) {
                promise.reject("BILLING_NOT_READY", "Google Play Billing no está conectado.")
                return
            }

            // The billing UI needs a foreground Activity, so a call made while there is none is
            // rejected.
            val activity = reactCtx.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "No hay actividad activa para abrir Google Play.")
                return
            }

            // The ProductDetails must come from a getSubscriptions call made since the last
            // endConnection; otherwise the call rejects with SKU_NOT_LOADED.
            val details = productCache[sku]
            if (details == null) {
                promise.reject("SKU_NOT_LOADED", "Suscripción no disponible todavía en Google Play.")
                return
            }

            // A blank offerToken from JS falls back to the product's first offer, the same token
            // getSubscriptions reported; if that is also blank, no offer token is set on the flow.
            val selectedOffer =
                    offerToken.ifBlank {
                        details.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: ""
                    }

            val productParamsBuilder =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details)

            if (selectedOffer.isNotBlank()) {
                productParamsBuilder.setOfferToken(selectedOffer)
            }

            val flowParams =
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(productParamsBuilder.build()))
                            .build()

            // OK here only means the purchase screen opened; the purchase outcome comes later as a
            // ryderBillingPurchaseUpdated or ryderBillingPurchaseError event.
            val result = client.launchBillingFlow(activity, flowParams)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                promise.resolve(true)
            } else {
                promise.reject(
                        "BILLING_FLOW",
                        result.debugMessage
                                ?: "No se pudo abrir Google Play (${result.responseCode})"
                )
            }
        } catch (e: Exception) {
            promise.reject("BILLING_FLOW_EX", e.message, e)
        }
    }

    @ReactMethod
    fun acknowledgePurchase(purchaseToken: String, promise: Promise) {
        try {
            val client = ensureClient()
            if (!client.isReady) {
                promise.reject("BILLING_NOT_READY", "BillingClient is not ready")
                return
            }

            // The token comes from a purchase event or from getAvailableSubscriptions; the promise
            // settles in the callback, rejecting with BILLING_ACK on a non-OK code.
            val params =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()

            client.acknowledgePurchase(params) { result: BillingResult ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    promise.resolve(true)
                } else {
                    promise.reject(
                            "BILLING_ACK",
                            result.debugMessage
                                    ?: "Acknowledge failed (${result.responseCode})"
                    )
                }
            }
        } catch (e: Exception) {
            promise.reject("BILLING_ACK_EX", e.message, e)
        }
    }

    @ReactMethod
    fun getAvailableSubscriptions(promise: Promise) {
        try {
            val client = ensureClient()
            if (!client.isReady) {
                promise.reject("BILLING_NOT_READY", "BillingClient is not ready")
                return
            }

            val params =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()

            // Lists the subscription purchases Play currently holds for the user; only PURCHASED
            // entries are returned and pending ones are left out.
            client.queryPurchasesAsync(params) { billingResult: BillingResult, purchases: MutableList<Purchase> ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    promise.reject(
                            "BILLING_RESTORE",
                            billingResult.debugMessage
                                    ?: "Query purchases failed (${billingResult.responseCode})"
                    )
                    return@queryPurchasesAsync
                }

                val result = Arguments.createArray()
                purchases.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        val map = Arguments.createMap()
                        // Only the first product id of each purchase is reported, and it becomes
                        // an empty string when there is none; a null orderId is likewise sent as
                        // an empty string.
                        val pid = purchase.products.firstOrNull() ?: ""
                        map.putString("productId", pid)
                        map.putString("purchaseToken", purchase.purchaseToken)
                        map.putString("orderId", purchase.orderId ?: "")
                        // purchaseTime is in milliseconds since the epoch and is passed as a
                        // double because the bridge map has no long type.
                        map.putDouble("purchaseTime", purchase.purchaseTime.toDouble())
                        map.putBoolean("isAcknowledged", purchase.isAcknowledged)
                        result.pushMap(map)
                    }
                }

                promise.resolve(result)
            }
        } catch (e: Exception) {
            promise.reject("BILLING_RESTORE_EX", e.message, e)
        }
    }

    /**
     * Receives results of purchase flows from the client; each PURCHASED purchase becomes one
     * ryderBillingPurchaseUpdated event, which also carries isAutoRenewing, a field the restore
     * list omits.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // An OK result with a null list falls to the error branch, so JS then gets
        // ryderBillingPurchaseError carrying the OK code.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach { purchase ->
                if (
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                ) {  // ✅ solo compras pagadas
                    val map = Arguments.createMap()
                    val pid = purchase.products.firstOrNull() ?: ""
                    map.putString("productId", pid)
                    map.putString("purchaseToken", purchase.purchaseToken)
                    map.putString("orderId", purchase.orderId ?: "")
                    map.putDouble("purchaseTime", purchase.purchaseTime.toDouble())
                    map.putBoolean("isAcknowledged", purchase.isAcknowledged)
                    map.putBoolean("isAutoRenewing", purchase.isAutoRenewing)
                    emitEvent("ryderBillingPurchaseUpdated", map)
                }
            }
        } else {
            // User cancellation is reported here too, flagged by cancelled so JS can tell it apart
            // from other failures.
            val err = Arguments.createMap()
            err.putInt("code", billingResult.responseCode)
            err.putBoolean(
                    "cancelled",
                    billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED
            )
            err.putString("message", billingResult.debugMessage ?: "Google Play Billing error (${billingResult.responseCode})")
            emitEvent("ryderBillingPurchaseError", err)
        }
    }

    /**
     * Present so that JS event-emitter subscriptions find the methods they call; nothing is
     * tracked, and emitEvent sends events whatever the listener count.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
