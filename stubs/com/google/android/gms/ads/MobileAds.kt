// Stand-in for AdMob's MobileAds: there is no ad SDK to start, so initialising does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @Suppress("UNUSED_PARAMETER")
    fun initialize(context: Context?, applicationCode: String?) {
    }
}
