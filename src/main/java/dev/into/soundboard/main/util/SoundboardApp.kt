/*
 * Catalogue of soundboard app flavors, each with a display name and language code. toString
 * returns the display name, so adapters and spinners can show entries directly. firstItem is a
 * placeholder entry kept outside list.
 */
package dev.into.soundboard.main.util

data class SoundboardApp(val flavorName: String, val appName: String, val lang: String) {
    override fun toString(): String = appName

    companion object {
        val firstItem = SoundboardApp("master", "Select a Soundboard", "en")

        val list = listOf(
                SoundboardApp("archer", "Archer Soundboard", "en"),
                SoundboardApp("arifisik", "Arif Işık Replikleri", "tr"),
                SoundboardApp("behzatc", "Behzat Ç. Replikleri", "tr"),
                SoundboardApp("deepturkishweb", "Deep Turkish Web Replikleri", "tr"),
                SoundboardApp("kemalsunal", "Kemal Sunal Replikleri", "tr"),
                SoundboardApp("kolpacino", "Kolpaçino Sesleri", "tr"),
                SoundboardApp("oscarmike", "Oscarmike Soundboard", "en"),
                SoundboardApp("randommemes", "Random Memes Soundboard", "en"),
                SoundboardApp("sonmez", "SönmezBoard", "tr"),
                SoundboardApp("djdikkat", "Dj Dikkat Replikleri", "tr"),
                SoundboardApp("ricknmorty", "Rick and Morty Soundboard", "en"),
                SoundboardApp("michaelscott", "Michael Scott Soundboard", "en"),
                SoundboardApp("nocontextturkish", "Türkçe Soundboard", "tr")
        )

        /**
         * Always resolves the "randommemes" entry; the !! throws if that flavor is ever dropped
         * from list.
         */
        val thisApp: SoundboardApp
            get() = appByFlavor("randommemes")!!

        /**
         * Linear scan that returns the first entry whose flavor name matches, or null when none
         * does; with duplicate flavor names, later entries are never returned.
         */
        fun appByFlavor(flavorName: String): SoundboardApp? {
            list.forEach {
                if (it.flavorName == flavorName)
                    return it
            }
            return null
        }

    }

}
