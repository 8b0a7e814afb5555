@file:JvmName("BubbleWrapGameKt")

package dev.into.soundboard.main.ui

/**
 * Whether or not the system UI should be auto-hidden after
 * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
 */
const val AUTO_HIDE = true

/**
 * If [AUTO_HIDE] is set, the number of milliseconds to wait after
 * user interaction before hiding the system UI.
 */
const val AUTO_HIDE_DELAY_MILLIS = 3000

/**
 * Some older devices needs a small delay between UI widget updates
 * and a change of the status and navigation bar.
 */
const val UI_ANIMATION_DELAY = 300
