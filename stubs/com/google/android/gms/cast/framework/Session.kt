// Stand-in for Cast's Session: a connection to a cast device. There is no device, so none is ever made.
package com.google.android.gms.cast.framework

abstract class Session internal constructor()
