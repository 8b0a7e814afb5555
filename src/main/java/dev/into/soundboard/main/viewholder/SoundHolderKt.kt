package dev.into.soundboard.main.viewholder

/**
 * Constants sharing this file; PLAYLIST is 2 and MERGE is 1, so they stay distinct.
 */
const val PLAYLIST = 2

const val MERGE = 1
