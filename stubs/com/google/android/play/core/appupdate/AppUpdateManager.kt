// Stand-in for Play Core's AppUpdateManager: the store never offers an update.
package com.google.android.play.core.appupdate

import android.app.Activity
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

class AppUpdateManager internal constructor() {

    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Task(AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE))

    // With no update there is no flow to start.
    @Suppress("UNUSED_PARAMETER")
    fun startUpdateFlowForResult(
        appUpdateInfo: AppUpdateInfo,
        appUpdateType: Int,
        activity: Activity,
        requestCode: Int
    ): Boolean = false
}
