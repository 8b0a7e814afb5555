/*
 * Lists the playback states a sound effect's entry can be in.
 */
package dev.into.soundboard.main.model

enum class EffectPlayBackState {
    PLAYING,
    IDLE_OR_PAUSED,
    PREPARING,
    ERROR,
    SELECTED
}
