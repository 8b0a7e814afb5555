// Stand-in for AdMob's RewardedAd: loading always succeeds; showing a loaded ad pays 1 "hours" reward.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

class RewardedAd(
    @Suppress("UNUSED_PARAMETER") context: Context?,
    @Suppress("UNUSED_PARAMETER") adUnitId: String
) {

    var isLoaded: Boolean = false
        private set
    private var shown = false

    private val mainHandler = Handler(Looper.getMainLooper())

    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        // Loading never fails here; AdMob may call onRewardedAdFailedToLoad instead.
        mainHandler.post {
            isLoaded = true
            callback.onRewardedAdLoaded()
        }
    }

    // Each ad is shown at most once: a second show is refused as reused, an unloaded one as not ready.
    @Suppress("UNUSED_PARAMETER")
    fun show(activity: Activity?, callback: RewardedAdCallback) {
        val refusal = when {
            shown -> RewardedAdCallback.ERROR_CODE_AD_REUSED
            !isLoaded -> RewardedAdCallback.ERROR_CODE_NOT_READY
            else -> null
        }
        if (refusal != null) {
            mainHandler.post { callback.onRewardedAdFailedToShow(refusal) }
            return
        }
        shown = true
        isLoaded = false
        mainHandler.post {
            callback.onRewardedAdOpened()
            callback.onUserEarnedReward(REWARD)
            callback.onRewardedAdClosed()
        }
    }

    private object REWARD : RewardItem {
        override val type = "hours"
        override val amount = 1
    }
}
