// Stand-in for Cast's CastContext: the app-wide entry point, holding a SessionManager that never
// sees a cast device.
package com.google.android.gms.cast.framework

import android.content.Context

class CastContext private constructor() {

    val sessionManager: SessionManager = SessionManager()

    companion object {
        private val shared by lazy { CastContext() }

        @Suppress("UNUSED_PARAMETER")
        fun getSharedInstance(context: Context): CastContext = shared
    }
}
