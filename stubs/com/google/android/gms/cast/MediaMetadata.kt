// Stand-in for Cast's MediaMetadata: title, subtitle and images of a clip to cast.
package com.google.android.gms.cast

import com.google.android.gms.common.images.WebImage

class MediaMetadata(val mediaType: Int) {

    private val strings = mutableMapOf<String, String?>()
    private val images = mutableListOf<WebImage>()

    fun putString(key: String, value: String?) {
        strings[key] = value
    }

    fun addImage(image: WebImage) {
        images += image
    }

    companion object {
        const val MEDIA_TYPE_MOVIE = 1
        const val KEY_TITLE = "title"
        const val KEY_SUBTITLE = "subtitle"
    }
}
