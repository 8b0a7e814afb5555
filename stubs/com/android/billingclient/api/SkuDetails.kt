// Stand-in for Play Billing's SkuDetails: the product a purchase flow is started for.
package com.android.billingclient.api

class SkuDetails internal constructor(val sku: String, val type: String)
