/*
 * Kinds of user request; UserRequest picks SOUND when its content holds [SOUND].
 */
package dev.into.soundboard.main.model

enum class RequestType {
    FEATURE, SOUND
}
