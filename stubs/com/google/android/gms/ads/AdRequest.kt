// Stand-in for AdMob's AdRequest: a request carries nothing, and no device here is a test device.
package com.google.android.gms.ads

import android.content.Context

class AdRequest private constructor() {

    @Suppress("UNUSED_PARAMETER")
    fun isTestDevice(context: Context?): Boolean = false

    class Builder {
        @Suppress("UNUSED_PARAMETER")
        fun addTestDevice(deviceId: String): Builder = this

        fun build(): AdRequest = AdRequest()
    }
}
