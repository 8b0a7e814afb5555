package dev.into.soundboard.main.model

/**
 * Sentinel compared by value in EffectInfo to detect a missing field.
 */
const val INFO_UNAVALIBALE = "n/A"
