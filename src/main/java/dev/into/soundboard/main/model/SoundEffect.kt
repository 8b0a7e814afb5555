package dev.into.soundboard.main.model

/**
 * MIME type strings for audio sound effects.
 */
const val MP3_MIME_TYPE: String = "audio/mpeg"

const val MPEG_MIME_TYPE: String = "audio/mp3"
