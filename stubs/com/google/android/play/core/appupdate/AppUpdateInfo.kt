// Stand-in for Play Core's AppUpdateInfo: whether an update is offered and of which types.
package com.google.android.play.core.appupdate

class AppUpdateInfo internal constructor(private val availability: Int) {

    fun updateAvailability(): Int = availability

    // No update type is allowed when nothing is offered.
    @Suppress("UNUSED_PARAMETER")
    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = false
}
