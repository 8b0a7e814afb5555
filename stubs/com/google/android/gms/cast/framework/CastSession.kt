// Stand-in for Cast's CastSession. There is no cast device, so no CastSession is ever made.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastSession internal constructor() : Session() {
    val remoteMediaClient: RemoteMediaClient? = null
}
