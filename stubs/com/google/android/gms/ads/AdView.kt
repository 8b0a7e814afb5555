// Stand-in for AdMob's banner view: a plain coloured box reading "Ad"; every load succeeds.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    var adListener: AdListener? = null

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.LTGRAY)
    }

    // The listener is read when the answer arrives, so one set right after loadAd still hears it.
    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest) {
        // Never fails, unlike AdMob, which may call onAdFailedToLoad.
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun destroy() {
        adListener = null
    }
}
