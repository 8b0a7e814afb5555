// Stand-in for AdMob's RewardedAdLoadCallback: load outcome of a rewarded ad.
package com.google.android.gms.ads.rewarded

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}
