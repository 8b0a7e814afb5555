/*
 * Orders strings by length only; strings of equal length compare as equal.
 */
package dev.into.soundboard.main.ui

internal class LengthComparator<T : String> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(o1.length, o2.length)
    }
}
