// Stand-in for Play Billing's SkuDetailsResponseListener.
package com.android.billingclient.api

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}
