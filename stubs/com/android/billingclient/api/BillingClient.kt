// Stand-in for Play Billing's client: a local store that answers "not paid". Only a test puts a
// purchase in it (addOwnedPurchase); acknowledge and consume are recorded for the test to read.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }
        /**
         * This builder never requires this call; Play Billing's build() throws unless pending
         * purchases were enabled.
         */
        fun enablePendingPurchases(): Builder = this
        fun build(): BillingClient =
            BillingClient(checkNotNull(listener) { "A PurchasesUpdatedListener must be set" })
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds here and the service never disconnects, unlike Play Billing, which
        // can report either.
        mainHandler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    // Every product asked for exists.
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.map { SkuDetails(it, params.skuType) }.toMutableList()
        mainHandler.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    // The user cancels, unless a test has put a purchase of this product in the store.
    @Suppress("UNUSED_PARAMETER")
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val bought = owned.filter { it.purchase.sku == params.skuDetails.sku }.map { it.purchase }
        mainHandler.post {
            if (bought.isEmpty())
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), bought.toMutableList())
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(owned.filter { it.skuType == skuType }.map { it.purchase }.toMutableList())

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val entry = owned.firstOrNull { it.purchase.purchaseToken == params.purchaseToken }
        val code = if (entry == null) {
            BillingResponseCode.ITEM_NOT_OWNED
        } else {
            entry.purchase.isAcknowledged = true
            acknowledged += params.purchaseToken
            BillingResponseCode.OK
        }
        mainHandler.post { listener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    // Consuming removes the purchase from the store.
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = owned.removeAll { it.purchase.purchaseToken == params.purchaseToken }
        val code = if (removed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        if (removed) consumed += params.purchaseToken
        mainHandler.post { listener.onConsumeResponse(BillingResult(code), params.purchaseToken) }
    }

    private class Owned(val purchase: Purchase, val skuType: String)

    companion object {
        private val owned = mutableListOf<Owned>()
        private val acknowledged = mutableListOf<String>()
        private val consumed = mutableListOf<String>()
        private var nextToken = 1

        @Suppress("UNUSED_PARAMETER")
        fun newBuilder(context: Context): Builder = Builder()

        /** Test hook: the user now owns [sku]; queryPurchases and launchBillingFlow report it. */
        fun addOwnedPurchase(sku: String, skuType: String = SkuType.INAPP): Purchase {
            val purchase = Purchase(sku, "token-$sku-${nextToken++}")
            owned += Owned(purchase, skuType)
            return purchase
        }

        /** Test hook: tokens acknowledged so far, in order. */
        val acknowledgedTokens: List<String> get() = acknowledged.toList()

        /** Test hook: tokens consumed so far, in order. */
        val consumedTokens: List<String> get() = consumed.toList()

        /** Test hook: empty the store and the records. */
        fun resetStore() {
            owned.clear()
            acknowledged.clear()
            consumed.clear()
        }
    }
}
