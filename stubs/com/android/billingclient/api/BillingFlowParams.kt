// Stand-in for Play Billing's BillingFlowParams: the product a purchase flow is for.
package com.android.billingclient.api

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }
        fun build(): BillingFlowParams =
            BillingFlowParams(checkNotNull(skuDetails) { "SkuDetails must be set" })
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
