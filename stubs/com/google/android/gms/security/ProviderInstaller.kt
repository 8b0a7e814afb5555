// Stand-in for Play services' ProviderInstaller: the JVM's security provider is already current,
// so there is nothing to install.
package com.google.android.gms.security

import android.content.Context

object ProviderInstaller {
    @Suppress("UNUSED_PARAMETER")
    fun installIfNeeded(context: Context) {
    }
}
