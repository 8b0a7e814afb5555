// Stand-in for Play Billing's Purchase: an owned product; only a test's BillingClient.addOwnedPurchase makes one.
package com.android.billingclient.api

class Purchase internal constructor(val sku: String, val purchaseToken: String) {

    /**
     * Never PENDING here, unlike Play Billing.
     */
    val purchaseState: Int = PurchaseState.PURCHASED

    var isAcknowledged: Boolean = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult internal constructor(val purchasesList: List<Purchase>?)
}
