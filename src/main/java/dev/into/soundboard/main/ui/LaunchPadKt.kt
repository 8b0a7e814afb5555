package dev.into.soundboard.main.ui

/**
 * Request code shared by the selection launch and onActivityResult; both must use this value to
 * match.
 */
const val LAUNCHPAD_SELECT = 124
