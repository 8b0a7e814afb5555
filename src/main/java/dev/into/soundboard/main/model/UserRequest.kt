/*
 * Parses a user request from its content string, where bracketed tokens mark the type, the sender
 * and the status. type, userId and summary are computed once at construction, so reassigning
 * content later updates only isFailed and isFulfilled.
 */
package dev.into.soundboard.main.model

import dev.into.soundboard.main.util.SoundboardApp

data class UserRequest(
    var content: String,
    val app: SoundboardApp = SoundboardApp.thisApp
) {

    val type: RequestType = if (content.contains("[SOUND]")) RequestType.SOUND else RequestType.FEATURE

    /**
     * Joins every three-character lowercase token, so [ab1] gives ab1.
     */
    val userId: String = USER_PATTERN.toRegex().findAll(content)
        .map { it.groupValues[1] }
        .joinToString()
        .replace("[", "")
        .replace("]", "")

    val summary: String = content.replace(BRACKET_FILTER_PATTERN.toRegex(), "")

    val isFailed: Boolean
        get() = content.contains("[FAILED]")

    val isFulfilled: Boolean
        get() = content.contains("[FULFILLED]")
}

const val BRACKET_FILTER_PATTERN: String = "(\\[[a-z0-9A-Z]+\\])"

const val USER_PATTERN: String = "(\\[[a-z0-9]{3}\\])"
