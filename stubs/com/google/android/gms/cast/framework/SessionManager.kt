// Stand-in for Cast's SessionManager. There is no cast device: no current session, and listeners
// are never called.
package com.google.android.gms.cast.framework

class SessionManager internal constructor() {

    val currentCastSession: CastSession?
        get() = null

    @Suppress("UNUSED_PARAMETER")
    fun addSessionManagerListener(listener: SessionManagerListener<Session>) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun removeSessionManagerListener(listener: SessionManagerListener<Session>) {
    }
}
