// Stand-in for Play Billing's SkuDetailsParams: which products to look up, and of which type.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var skuType: String? = null

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = skusList.toList() }
        fun setType(type: String): Builder = apply { skuType = type }
        fun build(): SkuDetailsParams =
            SkuDetailsParams(skusList, checkNotNull(skuType) { "SKU type must be set" })
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
