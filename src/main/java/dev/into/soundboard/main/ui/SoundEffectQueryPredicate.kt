/*
 * Matches a SoundEffect whose id contains the query, ignoring case, or for which hasTag(query) is
 * true; other item types fail the cast.
 */
package dev.into.soundboard.main.ui

import dev.into.soundboard.main.model.SoundEffect

private class SoundEffectQueryPredicate(private val query: String) : (Any) -> Boolean {
    override fun invoke(it: Any): Boolean {
        it as SoundEffect
        return it.id.contains(query, ignoreCase = true) or it.hasTag(query)
    }

}
