package dev.into.soundboard.main.ui.fragments.soundlist

/**
 * Argument key for the tag or query passed to the sound list screen.
 */
const val SOUND_EFFECT_QUERY = "query"
