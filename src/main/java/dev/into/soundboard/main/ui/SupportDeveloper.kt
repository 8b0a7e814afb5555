/*
 * An activity that asks the user to rate the app and sells, through Google Play Billing, ad
 * removal, two one-off support donations and a monthly support subscription. onCreate wires the
 * buttons and builds the BillingClient. Each purchase tap looks up that SKU's details
 * asynchronously and launches the billing flow with the first result. Finished purchases come back
 * through onPurchasesUpdated, which acknowledges "remove_ads" and consumes every other purchased
 * SKU so it can be bought again. Both paths end in a listener that posts a thank-you toast to the
 * main thread.
 */
package dev.into.soundboard.main.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.logWith

class SupportDeveloper : Base(), PurchasesUpdatedListener {

    /**
     * Assigned only in setupBillingClient, which onCreate calls. Clicks are handled after onCreate
     * returns, so the click handlers find it set.
     */
    lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_developer)

        findViewById<Button>(R.id.review).setOnClickListener { promptGooglePlayRating() }
        if(ld.areAdsRemoved)
            // The button is disabled rather than hidden, so it stays on screen but cannot start a
            // second purchase of an item that is never consumed.
            findViewById<Button>(R.id.removeAds).isEnabled = false

        // All four buttons share one listener, which dispatches on the clicked view's id.
        listOf(
            findViewById<Button>(R.id.removeAds),
            findViewById<Button>(R.id.support5),
            findViewById<Button>(R.id.support10),
            findViewById<Button>(R.id.supportSub)
        ).forEach { it.setOnClickListener(billingClickListener) }

        setupBillingClient()

        // hide the button when its label marks it as disabled
        if(findViewById<Button>(R.id.support10).text == "disabled")
            // GONE also removes the button's space from the layout, unlike INVISIBLE.
            findViewById<Button>(R.id.support10).visibility = View.GONE
    }

    private fun promptGooglePlayRating() {
        // The theme wrapper styles the dialog. Only the positive button acts: it opens this app's
        // store page by package name through ACTION_VIEW. Cancelling just dismisses the dialog.
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.compactAlertDialogTheme))
            .setTitle(R.string.rate_dialog_title)
            .setMessage(R.string.rate_dialog_message)
            .setPositiveButton(R.string.lets_do_it) { _, _ ->
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=${context.packageName}")
                    )
                )
            }
            .setIcon(R.mipmap.ic_app_launcher_round)
            .setCancelable(true)
            .show()
    }

    private fun setupBillingClient() {
        // This activity is the purchases listener, so the result of every flow launched below
        // arrives in onPurchasesUpdated. With pending purchases enabled, that method can receive
        // purchases that are not yet PURCHASED, and it skips them.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // Both callbacks only print the outcome. The click handlers below do not wait for or check
        // the connection state.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val billingResponseCode = billingResult.responseCode
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    println("BILLING | startConnection | RESULT OK")
                } else {
                    println("BILLING | startConnection | RESULT: $billingResponseCode")
                }
            }

            override fun onBillingServiceDisconnected() {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }
        })
    }

    private val billingClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Each branch looks up its button at click time and compares ids. For example, a tap
            // on support10 matches the third branch and requests "support_developer_10" as an
            // in-app item. supportSub passes the literal type "subs".
            when (v.id) {
                findViewById<Button>(R.id.removeAds).id -> {
                    billingRemoveAds()
                }
                findViewById<Button>(R.id.support5).id -> {
                    billingSupport("support_developer_5")
                }
                findViewById<Button>(R.id.support10).id -> {
                    billingSupport("support_developer_10")
                }
                findViewById<Button>(R.id.supportSub).id -> {
                    billingSupport("support_dev_monthly", "subs")
                }
            }
        }
    }

    /**
     * This is the same query-then-launch sequence as billingSupport, with the SKU fixed to
     * "remove_ads" and the type fixed to INAPP.
     */
    private fun billingRemoveAds() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf("remove_ads"))
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(params,
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    // A null or empty list, such as when Play knows no such SKU or the query
                    // failed, ends here without any message to the user.
                    if (!skuDetailsList.isNullOrEmpty()) {
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList[0])
                            .build()
                        billingClient.launchBillingFlow(this@SupportDeveloper, billingFlowParams)
                    }
                }
            })
    }

    /**
     * The type defaults to in-app. Only one SKU is requested, so the first details entry is the
     * one launched.
     */
    private fun billingSupport(sku: String, type: String = BillingClient.SkuType.INAPP) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(sku))
            .setType(type)
            .build()

        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(
                billingResult: BillingResult,
                skuDetailsList: MutableList<SkuDetails>?
            ) {
                if (!skuDetailsList.isNullOrEmpty()) {
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[0])
                        .build()
                    billingClient.launchBillingFlow(this@SupportDeveloper, billingFlowParams)
                }
            }
        })
    }

    /**
     * This runs after every launched flow finishes. Only an OK result with a non-null list reaches
     * the per-purchase handling.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if(purchases != null) {
                Log.d("BillingImpl", "purchased " + purchases[0].sku)
                for (purchase: Purchase in purchases) {
                    // Pending and other non-PURCHASED states are neither acknowledged nor consumed
                    // on this pass.
                    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED)
                        continue
                    when (purchase.sku) {
                        "remove_ads" -> {
                            ld.write("remove_ads", true)
                            // The button is disabled right away, before the acknowledgement reply
                            // arrives.
                            findViewById<Button>(R.id.removeAds).isEnabled = false

                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                            // Acknowledging keeps ad removal as a permanent, non-consumed
                            // entitlement. The toast is shown only when the reply arrives in
                            // acknowledgePurchaseResponseListener.
                            billingClient.acknowledgePurchase(
                                acknowledgePurchaseParams,
                                acknowledgePurchaseResponseListener
                            )
                        }
                        else -> {
                            // Every SKU other than "remove_ads" takes this branch and is consumed,
                            // which lets the same donation be bought again.
                            // consumeResponseListener shows the thank-you.
                            val consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                            billingClient.consumeAsync(consumeParams, consumeResponseListener)
                            continue
                        }
                    }
                }
            }
        } else {
            // Any non-OK code, including the user cancelling the flow, is only logged.
            Log.d("BillingImpl", "failed")
        }
    }

    var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener =
        object : AcknowledgePurchaseResponseListener {
            override fun onAcknowledgePurchaseResponse(it: BillingResult) {
                // Posting to the main looper creates the toast on the UI thread, whichever thread
                // delivers this callback. The BillingResult is not inspected before thanking the
                // user.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        Toast.makeText(
                            context,
                            getString(R.string.toast_thank_support),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
                logWith("Purchase acknowledged", "BillingClientACK")
            }
        }

    /**
     * This is the consumption counterpart of the acknowledgement listener. It posts the same toast
     * and does not use the returned token or result.
     */
    private var consumeResponseListener: ConsumeResponseListener = object : ConsumeResponseListener {
        override fun onConsumeResponse(billingResult: BillingResult, outToken: String) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    Toast.makeText(
                        context,
                        getString(R.string.toast_thank_support),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }
    }
}
