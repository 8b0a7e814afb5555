package dev.into.soundboard.main.model

/**
 * Sentinel compared by value in EffectInfo to detect a missing field.
 */
const val INFO_UNAVALIBALE = "n/A"

data class EffectInfo(
    val youtubeLink: String = INFO_UNAVALIBALE,
    val episode: String = INFO_UNAVALIBALE,
    val image: String = INFO_UNAVALIBALE,
    val description: String = INFO_UNAVALIBALE
) {
    /**
     * Falls back to a fixed web image when no image was supplied.
     */
    val effectImage: String
        get() = if (image == INFO_UNAVALIBALE)
            "https://images.example/randommemes/webimage.png"
        else image

    override fun toString(): String =
        "Youtube $youtubeLink Imdb $episode Image $effectImage Description $description"

}
