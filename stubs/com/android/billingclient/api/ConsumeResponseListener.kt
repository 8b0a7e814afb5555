// Stand-in for Play Billing's ConsumeResponseListener.
package com.android.billingclient.api

interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, outToken: String)
}
