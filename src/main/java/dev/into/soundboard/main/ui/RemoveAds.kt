/*
 * Runs a screen where the user can watch a rewarded video ad, buy the "remove_ads" product or the
 * "donate_5" product. onCreate sets the layout, then setupAds loads the video, updateUI shows the
 * ad-free status and setupBillingClient connects billing and wires the purchase and donate
 * buttons. The video callbacks hand the reward to rewardUser and refresh the UI when the ad
 * closes. Billing results arrive in onPurchasesUpdated, which writes "remove_ads", refreshes the
 * UI and acknowledges completed purchases. Most video paths check ld.areAdsRemoved and do nothing
 * once it is true.
 */
package dev.into.soundboard.main.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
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
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.isAutomaticTimeEnabled
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.shortToastWith

/**
 * The activity is its own PurchasesUpdatedListener, so the billing client built in
 * setupBillingClient reports purchase results to onPurchasesUpdated.
 */
class RemoveAds : Base(), PurchasesUpdatedListener {

    /**
     * Assigned in setupAds before its early return, so it is initialized on every onCreate, even
     * when ads are already removed.
     */
    private lateinit var rewardedAd: RewardedAd
    /**
     * Assigned in setupBillingClient before the button listeners that use it are attached.
     */
    lateinit var billingClient : BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before setupAds and updateUI, which look up views by id.
        setContentView(R.layout.activity_remove_ads)

        setupAds()
        updateUI()
        setupBillingClient()

    }

    private fun setupAds() {

        // The SDK is initialized before the rewarded ad is built and loaded.
        MobileAds.initialize(context, getString(R.string.admob_id))

        rewardedAd = RewardedAd(context, getString(R.string.reward_ad_unit_id))
        // Once ads are removed, no video loads and the watch button gets no click listener.
        if (ld.areAdsRemoved) return

        // Without automatic time, no ad loads and the watch button gets no listener; the failure
        // toast appears 3000 ms after setup.
        if (isAutomaticTimeEnabled(this)) {
            // Loading is asynchronous; rewardedAdLoadCallback enables the watch button when it
            // completes.
            rewardedAd.loadAd(AdRequest.Builder().build(), rewardedAdLoadCallback)
            shortToastWith(R.string.toast_prep_video_ad, context)
            findViewById<Button>(R.id.watch_ad).setOnClickListener(videoAdButtonClicked)
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                shortToastWith(R.string.toast_video_ad_fail, context)
            }, 3000)
        }
    }

    /**
     * If the remove-ads purchase is recorded or purchased is true, it shows "∞", disables the
     * purchase button, swaps the title and texts and returns early. Otherwise it shows the watch
     * count and the remaining ad-free time.
     */
    private fun updateUI(purchased: Boolean = false) {

        if (ld.purchasedRemoveAds || purchased) {

            findViewById<TextView>(R.id.ad_free_hours).text = "∞"
            findViewById<Button>(R.id.purchase).apply {
                isEnabled = false
            }

            title = getString(R.string.removed_ads)
            findViewById<TextView>(R.id.info).text = getString(R.string.remove_ads_info_iap)
            findViewById<TextView>(R.id.footer_note).text = getString(R.string.removed_ads_footer_after_iap)

            return
        }

        // The watch count is read under "as" and defaults to 0.
        findViewById<TextView>(R.id.ad_watched).text = String.format(getString(R.string.times_ad_seen), ld.read("as", 0L))

        // Remaining milliseconds are the deadline read under "af" (defaulting to now) minus now,
        // plus 10000. For example, a deadline 2 h 30 min ahead gives 9,000,000 + 10,000 =
        // 9,010,000.
        val adFreeIn = ((ld.read("af", System.currentTimeMillis()) -System.currentTimeMillis()) + 10000)

        // Integer division truncates: 9,010,000 / 3,600,000 = 2 hours, and 9,010,000 / 60,000 =
        // 150, with 150 % 60 = 30 minutes.
        val hours = adFreeIn / (1000 * 60 *60)
        val minutes = adFreeIn / (1000 * 60) % 60

        findViewById<TextView>(R.id.ad_free_hours).text = String.format(getString(R.string.ad_free_hours_mins), hours, minutes)

        // A past deadline makes the value negative; "af" is reset to now and the text is
        // overwritten with 0 h 0 min, so the next refresh yields about 10000 ms and shows 0 again.
        if (adFreeIn <0) {
            ld.write("af", System.currentTimeMillis())
            findViewById<TextView>(R.id.ad_free_hours).text = String.format(getString(R.string.ad_free_hours_mins), 0, 0)
        }

    }

    /*======================|======[VIDEO ADS]======|=========================*/

    /**
     * A click listener which shows the video ad
     */
    private val videoAdButtonClicked = View.OnClickListener {
        // Checked again at click time, because ads may have been removed after the listener was
        // attached.
        if (ld.areAdsRemoved) return@OnClickListener

        // show needs the activity; rewardedAdCallback then handles the reward, the close and any
        // show failure.
        rewardedAd.show(this@RemoveAds, rewardedAdCallback)
    }

    /**
     * Enables the watch button once a video ad has loaded, or tells the user when loading failed
     */
    private val rewardedAdLoadCallback: RewardedAdLoadCallback = object: RewardedAdLoadCallback() {

        override fun onRewardedAdLoaded() {

            // When ads are removed, the watch button is left as it is.
            if (!ld.areAdsRemoved)
                findViewById<Button>(R.id.watch_ad).isEnabled = true

            super.onRewardedAdLoaded()
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {

            if (ld.areAdsRemoved) return

            shortToastWith(R.string.toast_video_ad_fail, context)
            super.onRewardedAdFailedToLoad(errorCode)
        }
    }

    /**
     * This callback is used to reward the user when they watch the video ad
     */
    private val rewardedAdCallback = object : RewardedAdCallback() {

        override fun onUserEarnedReward(rewardItem: RewardItem) {
            // The display is refreshed afterwards in onRewardedAdClosed.
            rewardUser(rewardItem)
        }

        override fun onRewardedAdClosed() {
            // Refreshes the watch count and ad-free time after the ad is dismissed.
            updateUI()
            super.onRewardedAdClosed()
        }

        override fun onRewardedAdFailedToShow(reason: Int) {
            if (ld.areAdsRemoved) return

            // Only the listed reasons get a toast or a log entry; any other reason passes
            // silently.
            when (reason){
                RewardedAdCallback.ERROR_CODE_INTERNAL_ERROR -> shortToastWith(R.string.toast_video_ad_fail, context)
                RewardedAdCallback.ERROR_CODE_AD_REUSED -> shortToastWith(R.string.toast_error_ad_reused, context)
                2 -> logWith("ad not read", "RemoveAds")
                RewardedAdCallback.ERROR_CODE_APP_NOT_FOREGROUND -> logWith("not foreground", "RemoveAds")
            }

            super.onRewardedAdFailedToShow(reason)
        }

    }

    override fun onBackPressed() {

        // The caller receives RESULT_OK only when ads are removed; otherwise the default result is
        // left unchanged.
        if (ld.areAdsRemoved)
            this.setResult(Activity.RESULT_OK)

        super.onBackPressed()
    }


    /*======================|======[IAPs]======|=========================*/

    private fun setupBillingClient() {

        // setListener routes purchase results to onPurchasesUpdated; the builder requires
        // enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // The connection outcome is only printed; the buttons are wired regardless of whether
        // setup succeeded.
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

        findViewById<Button>(R.id.donate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Queries "donate_5" as an in-app product and launches the purchase flow with the
                // first detail returned. With a null or empty list, nothing happens.
                val skuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(listOf("donate_5"))
                    .setType(BillingClient.SkuType.INAPP)
                    .build()

                billingClient.querySkuDetailsAsync(skuDetailsParams, object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(result: BillingResult, skuDetails: MutableList<SkuDetails>?) {

                        skuDetails?.firstOrNull()?.also {
                            val billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(it)
                                .build()
                            billingClient.launchBillingFlow(this@RemoveAds, billingFlowParams)
                        }

                    }

                })

            }
        })

        // SENDS A REQUEST TO PLAY STORE TO GET INFO FOR THIS PRODUCT!
        findViewById<Button>(R.id.purchase).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setSkusList(listOf("remove_ads"))
                        .setType(BillingClient.SkuType.INAPP)
                        .build()

                // This follows the same flow as the donate button, for "remove_ads"; the
                // BillingResult is not inspected, only whether a detail came back.
                billingClient.querySkuDetailsAsync(skuDetailsParams, object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(result: BillingResult, skuDetails: MutableList<SkuDetails>?) {

                        skuDetails?.firstOrNull()?.also {
                            val billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(it)
                                .build()
                            billingClient.launchBillingFlow(this@RemoveAds, billingFlowParams)
                        }

                    }

                })

            }
        })


    }

    /**
     * Called by the billing client after a purchase flow; any non-OK response, including a user
     * cancel, only logs "failed", and a null list does nothing.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {

        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK -> {
                purchases?.let {

                    Log.d("BillingImpl", "purchased ${purchases[0].sku}")

                    // Only the first purchase decides removal: if it is PURCHASED and is either
                    // product, "remove_ads" is written true and the UI is refreshed.
                    if (purchases[0].purchaseState == Purchase.PurchaseState.PURCHASED &&
                        (purchases[0].sku == "remove_ads" || purchases[0].sku == "donate_5")) {
                        ld.write("remove_ads", true)
                        updateUI()
                    }

                    // Every PURCHASED entry is acknowledged, not just the first; pending ones are
                    // skipped.
                    for (purchase in purchases) {
                        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue

                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
                    }
                }

            }
            else -> Log.d("BillingImpl", "failed")
        }
    }

    /**
     * Runs after each acknowledge attempt whatever the BillingResult, posting the thank-you toast
     * through the main looper so it is shown on the UI thread.
     */
    var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener = object : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(it: BillingResult) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, getString(R.string.toast_thank_support), Toast.LENGTH_LONG).show()
            }
            logWith("Purchase acknowledged", "BillingClientACK")
        }
    }
}
