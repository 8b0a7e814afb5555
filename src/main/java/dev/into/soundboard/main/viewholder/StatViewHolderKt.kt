@file:JvmName("StatViewHolderKt")

package dev.into.soundboard.main.viewholder

/**
 * Must match the child keys under "stats", since the listener compares parent keys with these.
 */
const val PLAYED_STAT = "played"
const val SHARED_STAT = "shared"
