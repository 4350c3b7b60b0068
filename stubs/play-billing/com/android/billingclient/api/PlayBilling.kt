// Stand-in for Google Play Billing, which only talks to the Play Store app's service: one Play
// Store per process, shared by every client, selling the subscriptions of catalogue.tsv. It
// answers unpaid: a purchase ends USER_CANCELED unless a test turns PlayStore.paid on.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object PlayStore {
    /** Off but in tests: then a purchase goes through. */
    @JvmField var paid = false

    val catalogue: Map<String, ProductDetails> by lazy {
        PlayStore::class.java.getResourceAsStream("/catalogue.tsv")!!.bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split('\t') }
            .associate { f ->
                val offer = if (f.size > 2) ProductDetails.SubscriptionOfferDetails(
                    f[2], ProductDetails.PricingPhases(f.drop(3).map { ProductDetails.PricingPhase(it) })) else null
                f[0] to ProductDetails(f[0], f[1], offer?.let { listOf(it) })
            }
    }

    val owned = mutableListOf<Purchase>()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set

    /**
     * Reports OK at once on the calling thread and never disconnects, whereas the library binds to
     * the Play Store's service and reports later, possibly with an error.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        val found = params.products.filter { it.type == ProductType.SUBS }.mapNotNull { PlayStore.catalogue[it.id] }
        responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }

    /** OK: the purchase screen opened. Its outcome reaches the PurchasesUpdatedListener afterwards. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Opens no screen and ignores the activity and every product but the first. The outcome is
        // posted to the main looper: USER_CANCELED unless PlayStore.paid. The library instead
        // shows Play's purchase flow, where the user decides.
        val productId = params.productDetailsParamsList.first().productDetails.productId
        Handler(Looper.getMainLooper()).post {
            if (!PlayStore.paid) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                val now = System.currentTimeMillis()
                val purchase = Purchase(listOf(productId), UUID.randomUUID().toString(), "GPA.$now", now, true)
                PlayStore.owned += purchase
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val purchase = PlayStore.owned.find { it.purchaseToken == params.token }
        // Marks the shared Purchase itself, so objects handed out earlier change too; the
        // library's Purchase objects keep the state they were read with.
        purchase?.isAcknowledged = true
        responseListener.onAcknowledgePurchaseResponse(
            if (purchase != null) BillingResult(BillingResponseCode.OK)
            else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase owns this token"))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) {
        val owned = if (params.type == ProductType.SUBS) PlayStore.owned.toMutableList() else mutableListOf()
        responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned)
    }

    companion object {
        @JvmStatic fun newBuilder(context: Context) = Builder(context)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String? = null)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

class PendingPurchasesParams {
    fun enableOneTimeProducts() = this
    fun enablePrepaidPlans() = this
    fun build() = this

    companion object {
        @JvmStatic fun newBuilder() = PendingPurchasesParams()
    }
}

class QueryProductDetailsParams {
    var products = listOf<Product>()
        private set
    fun setProductList(productList: List<Product>) = apply { products = productList }
    fun build() = this

    class Product {
        var id = ""
            private set
        var type = ""
            private set
        fun setProductId(productId: String) = apply { id = productId }
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = this

        companion object {
            @JvmStatic fun newBuilder() = Product()
        }
    }

    companion object {
        @JvmStatic fun newBuilder() = QueryProductDetailsParams()
    }
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class ProductDetails(val productId: String, val title: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String)
}

class BillingFlowParams {
    var productDetailsParamsList = listOf<ProductDetailsParams>()
        private set
    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
    fun build() = this

    class ProductDetailsParams {
        lateinit var productDetails: ProductDetails
            private set
        fun setProductDetails(details: ProductDetails) = apply { productDetails = details }
        /**
         * Ignores the token, unlike the library, which requires an offer token for a subscription
         * and buys that offer.
         */
        fun setOfferToken(offerToken: String) = this
        fun build() = this

        companion object {
            @JvmStatic fun newBuilder() = ProductDetailsParams()
        }
    }

    companion object {
        @JvmStatic fun newBuilder() = BillingFlowParams()
    }
}

class AcknowledgePurchaseParams {
    var token = ""
        private set
    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
    fun build() = this

    companion object {
        @JvmStatic fun newBuilder() = AcknowledgePurchaseParams()
    }
}

class QueryPurchasesParams {
    var type = ""
        private set
    fun setProductType(productType: String) = apply { type = productType }
    fun build() = this

    companion object {
        @JvmStatic fun newBuilder() = QueryPurchasesParams()
    }
}

class Purchase(val products: List<String>, val purchaseToken: String, val orderId: String?, val purchaseTime: Long, val isAutoRenewing: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    /**
     * Always PURCHASED here, while the library can also report PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set
}
