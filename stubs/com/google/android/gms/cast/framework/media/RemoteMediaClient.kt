// Stand-in for Cast's RemoteMediaClient: plays media on a cast device; with no device, it never exists.
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaInfo

class RemoteMediaClient internal constructor() {
    @Suppress("UNUSED_PARAMETER")
    fun load(mediaInfo: MediaInfo, autoplay: Boolean, playPosition: Long) {
    }

    fun play() {
    }
}
