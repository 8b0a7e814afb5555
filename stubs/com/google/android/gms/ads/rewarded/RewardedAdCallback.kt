// Stand-in for AdMob's RewardedAdCallback: events while a rewarded ad is shown, and why it could not be.
package com.google.android.gms.ads.rewarded

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    abstract fun onUserEarnedReward(rewardItem: RewardItem)
    open fun onRewardedAdFailedToShow(reason: Int) {}

    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_AD_REUSED = 1
        const val ERROR_CODE_NOT_READY = 2
        const val ERROR_CODE_APP_NOT_FOREGROUND = 3
    }
}
