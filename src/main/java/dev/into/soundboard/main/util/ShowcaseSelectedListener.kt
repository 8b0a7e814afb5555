/*
 * Single callback that receives the Showcase the user picked.
 */
package dev.into.soundboard.main.util

import dev.into.soundboard.main.model.Showcase

interface ShowcaseSelectedListener {
    fun selected(showcase: Showcase)
}
