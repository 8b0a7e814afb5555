// Stand-in for Play Core's AppUpdateManagerFactory.
package com.google.android.play.core.appupdate

import android.content.Context

object AppUpdateManagerFactory {
    @Suppress("UNUSED_PARAMETER")
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}
