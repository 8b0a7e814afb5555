// Stand-in for Cast's MediaInfo: what a cast device would be asked to play.
package com.google.android.gms.cast

class MediaInfo private constructor(
    val contentId: String,
    val streamType: Int,
    val contentType: String?,
    val metadata: MediaMetadata?
) {

    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_BUFFERED
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null

        fun setStreamType(streamType: Int): Builder = apply { this.streamType = streamType }
        fun setContentType(contentType: String): Builder = apply { this.contentType = contentType }
        fun setMetadata(metadata: MediaMetadata): Builder = apply { this.metadata = metadata }
        fun build(): MediaInfo = MediaInfo(contentId, streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
    }
}
