package dev.into.soundboard.main.model

/**
 * Storage key for the saved collection; changing it discards previously saved orders.
 */
const val LIST_COLLECTION = "lcolv3"
