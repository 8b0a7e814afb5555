// Stand-in for Cast's SessionProvider: a source of extra session types (the app adds none).
package com.google.android.gms.cast.framework

abstract class SessionProvider
