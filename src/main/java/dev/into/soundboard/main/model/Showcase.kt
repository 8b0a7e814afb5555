/*
 * Describes a showcase entry and builds its image URL on the remote-config main server. A single
 * trailing digit in image chooses among numbered image variants.
 */
package dev.into.soundboard.main.model

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dev.into.soundboard.main.util.SoundBoard

data class Showcase(val title: String = "", val image: String = "", val tag: String = "") {
    // A trailing digit in the image name is the number of extra numbered variants.
    private val images: List<String>
        get() {
            // Only one trailing digit is read. For example, cat3 gives cat.png, cat3.png, cat2.png
            // and cat1.png, while cat12 gives cat1.png, cat12.png and cat11.png.
            val lastChar = image.takeLast(1)
            return if (lastChar matches "([0-9])".toRegex()) {
                val imageCount = image.takeLast(1).toInt()
                val out = mutableListOf<String>()
                out.add("${image.substring(0, image.length - 1)}.png")
                var thisCount = imageCount
                while (thisCount > 0) {
                    out.add("${image.substring(0, image.length - 1)}$thisCount.png")
                    thisCount--
                }
                out.toList()
            } else {
                listOf("$image.png")
            }
        }

    private val randomImage: String
        get() = this.images.shuffled()[0]

    val imageUrl: String
        get() {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val server = firebaseRemoteConfig.getString("main_server")
            // On a metered connection the unnumbered first image is used every time; otherwise
            // each read of imageUrl may pick a different variant.
            return "https://$server/randommemes/images/" + if (SoundBoard.meteredConnection) {
                this.images[0]
            } else {
                this.randomImage
            }
        }
}
