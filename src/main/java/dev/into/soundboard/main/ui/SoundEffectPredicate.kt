/*
 * Returns true only for SoundEffect items, for use as a filter.
 */
package dev.into.soundboard.main.ui

import dev.into.soundboard.main.model.SoundEffect

private object SoundEffectPredicate : (Any) -> Boolean {
    override fun invoke(it: Any): Boolean {
        return it is SoundEffect
    }
}
