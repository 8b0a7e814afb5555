/*
 * Holds a mutable list of items of any type, empty by default.
 */
package dev.into.soundboard.main.model

data class MiscWrapper(
    val items: MutableList<Any> = mutableListOf()
)
