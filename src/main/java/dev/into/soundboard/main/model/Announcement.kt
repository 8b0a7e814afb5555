/*
 * Models an announcement and keeps per-device state for it in LocalData under keys built from its
 * title: a check counter for hit-based expiry, a seen flag so a hit is registered once, and a read
 * flag.
 */
package dev.into.soundboard.main.model

import com.google.firebase.database.DatabaseReference

import dev.into.soundboard.main.util.LocalData

const val EXPIRE_UNIT_DAYS = 0
const val EXPIRE_UNIT_HITS = 1

data class Announcement(
    val title: String = "",
    val content: String = "",
    val link: String = "",
    val expiresAfter: Int = 0,
    val expireUnit: Int = 0,
    val lang: String = "en",
    val hits: Int = 0,
    var hitRef: DatabaseReference? = null
) {
    fun isExpired(ld: LocalData): Boolean {

        // An announcement without a title or content is treated as expired.
        if (title.isEmpty() || content.isEmpty()) {
            return true
        }

        // Each passing check adds one to the counter, so with expiresAfter 3 the counter reads 0,
        // 1, 2 and 3 and passes four times, and the fifth check sees 4 > 3 and expires.
        if (expireUnit == EXPIRE_UNIT_HITS && ld.read(
                "${title}isexpired",
                0L
            ) > expiresAfter
        ) {
            return true
        }
        if (expireUnit == EXPIRE_UNIT_HITS) ld.increment("${title}isexpired")
        return false
    }

    fun shouldRegisterHit(ld: LocalData): Boolean {
        if (ld.read("${title}seen", false)) {
            return false
        }
        ld.write("${title}seen", true)
        return true
    }

    fun markRead(ld: LocalData) {
        ld.write("${title}new", true)
    }

    /**
     * markRead stores true, so an announcement is new until that flag is written.
     */
    fun isNew(ld: LocalData): Boolean {
        return !ld.read("${title}new", false)
    }
}
