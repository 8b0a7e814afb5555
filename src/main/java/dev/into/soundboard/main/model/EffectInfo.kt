/*
 * Holds descriptive info about a sound effect, with every field defaulting to the n/A marker, and
 * effectImage substitutes a fixed placeholder image URL when no image is set.
 */
package dev.into.soundboard.main.model

const val INFO_UNAVAILABLE = "n/A"

data class EffectInfo(
    val youtubeLink: String = INFO_UNAVAILABLE,
    val episode: String = INFO_UNAVAILABLE,
    val image: String = INFO_UNAVAILABLE,
    val description: String = INFO_UNAVAILABLE
) {
    val effectImage: String
        get() = if (image == INFO_UNAVAILABLE)
            "https://images.example/randommemes/webimage.png"
        else image

    override fun toString(): String =
        "Youtube $youtubeLink Imdb $episode Image $effectImage Description $description"

}
