/*
 * Callback through which a chosen category filter is handed to its receiver.
 */
package dev.into.soundboard.main.util

import dev.into.soundboard.main.model.ListItem

interface CategorySelectionListener {
    fun catFilterSelected(filter: ListItem.EffectListFilter)
}
