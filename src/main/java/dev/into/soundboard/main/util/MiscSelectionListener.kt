/*
 * Callback that passes a selected item, given as a string, to its receiver.
 */
package dev.into.soundboard.main.util

interface MiscSelectionListener {
    fun itemSelected(selection: String)
}
