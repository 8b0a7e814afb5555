package dev.into.soundboard.main.ui

/**
 * Request codes for activity results; each must stay distinct so the result handler can tell the
 * requests apart.
 */
const val REQUEST_SOUND_CLIP = 1
const val REWARDED_AD_ACTIVITY = 2
const val REQUEST_FEATURE = 3
