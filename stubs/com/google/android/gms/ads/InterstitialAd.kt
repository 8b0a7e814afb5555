// Stand-in for AdMob's full-screen ad: loading always succeeds; showing opens and at once closes it.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(@Suppress("UNUSED_PARAMETER") context: Context) {

    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded: Boolean = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    // The listener is read when the answer arrives, so one set right after loadAd still hears it.
    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest) {
        // No ad unit ID needed here; AdMob throws without one.
        mainHandler.post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    // A loaded ad shows once; showing one that is not loaded does nothing.
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        mainHandler.post {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
