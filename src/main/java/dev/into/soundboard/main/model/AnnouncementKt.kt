package dev.into.soundboard.main.model

/**
 * Stored in expireUnit; only HITS has handling in isExpired.
 */
const val EXPIRE_UNIT_DAYS = 0
const val EXPIRE_UNIT_HITS = 1
