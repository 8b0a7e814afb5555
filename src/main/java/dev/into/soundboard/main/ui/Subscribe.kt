/*
 * Activity screen for buying one of five subscriptions through Google Play Billing. onCreate
 * builds the shared billingClient and starts its connection, then points all five buttons at one
 * click listener. That listener maps each button to a product id and passes it to subscribeWith,
 * which looks up the product and opens the purchase flow. Play reports results back through
 * onPurchasesUpdated, which writes the remove_ads flag and acknowledges new purchases. Button
 * clicks depend on setupBillingClient having already run in onCreate.
 */
package dev.into.soundboard.main.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.logWith

class Subscribe : Base(), PurchasesUpdatedListener{
    /**
     * Assigned only in setupBillingClient; reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    private val billingClickListener = object: View.OnClickListener{
        override fun onClick(view: View) {
            // The view's id is compared against each looked-up button's id, and the first match
            // wins; for example, tapping sub3 reaches the third branch and calls
            // subscribeWith("sub_3"), while any other id does nothing.
            when (view.id){
                findViewById<Button>(R.id.sub1).id -> {
                    subscribeWith("sub_1")
                }
                findViewById<Button>(R.id.sub2).id -> {
                    subscribeWith("sub_2")
                }
                findViewById<Button>(R.id.sub3).id -> {
                    subscribeWith("sub_3")
                }
                findViewById<Button>(R.id.sub4).id -> {
                    subscribeWith("sub_4")
                }
                findViewById<Button>(R.id.sub5).id -> {
                    subscribeWith("sub_5")
                }
            }
        }

    }


    /**
     * Runs when an acknowledgement request finishes; it shows the toast without checking the
     * result code.
     */
    var acknowledgePurchaseResponseListener = object: AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(it: BillingResult) {
            // Posting to the main looper keeps the Toast on the UI thread, whatever thread
            // delivers this callback.
            Handler(Looper.getMainLooper()).post(
                object : Runnable{
                    override fun run() {
                        Toast.makeText(
                            context,
                            "Ödeme alındı",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            )
            logWith("Purchase acknowledged", "BillingClientACK")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        // Runs before the buttons are wired, so billingClient is set before any click can reach
        // subscribeWith.
        setupBillingClient()

        val allBoostButtons =
            listOf<Button>(findViewById(R.id.sub1), findViewById(R.id.sub2), findViewById(R.id.sub3), findViewById(R.id.sub4), findViewById(R.id.sub5))
        allBoostButtons.forEach {
            it.setOnClickListener(billingClickListener)
        }
    }

    private fun setupBillingClient() {
        // setListener(this) sends every purchase result to onPurchasesUpdated; pending purchases
        // arrive with a state other than PURCHASED.
        billingClient = BillingClient.newBuilder(this@Subscribe)
            .setListener(this@Subscribe)
            .enablePendingPurchases()
            .build()

        // The connection is set up asynchronously, and both its outcome and any later disconnect
        // are only printed.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    println("BILLING | startConnection | RESULT OK")


                } else {
                    println("BILLING | startConnection | RESULT: $responseCode")

                }
            }

            override fun onBillingServiceDisconnected() {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")


            }
        })
    }

    /**
     * Queries a single subscription id and, when Play returns details for it, launches the
     * purchase flow with the first entry.
     */
    private fun subscribeWith(sku: String){
        val skuList = ArrayList<String>()
        skuList.add(sku)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {

                    // An unknown id or a failed query gives a null or empty list, so the tap ends
                    // here with no flow shown.
                    if (!skuDetailsList.isNullOrEmpty()) {
                        val flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList[0])
                            .build()

                        billingClient.launchBillingFlow(this@Subscribe, flowParams)

                    }
                }
            })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Every response other than OK, including a user cancel, goes to the else branch and is
        // only logged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                Log.d("BillingImpl", "purchased ${purchases[0].sku}")

                for (purchase in purchases) {
                    // Only PURCHASED items count, so a pending payment does not unlock anything
                    // yet.
                    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                        continue
                    }
                    // Written before the acknowledgement check, so a purchase that was already
                    // acknowledged still sets the flag.
                    ld.write("remove_ads", true)
                    if (purchase.isAcknowledged) {
                        continue
                    }
                    val consumeParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                    // Only purchases not yet acknowledged reach this point, and the result comes
                    // back through acknowledgePurchaseResponseListener.
                    billingClient.acknowledgePurchase(consumeParams.build(), acknowledgePurchaseResponseListener)
                }
            }
        } else {
            Log.d("BillingImpl", "failed")
        }
    }
}
