// Stand-in for AdMob's RewardItem: what a watched rewarded ad pays.
package com.google.android.gms.ads.rewarded

interface RewardItem {
    val type: String
    val amount: Int
}
