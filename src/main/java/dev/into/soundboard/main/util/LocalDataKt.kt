@file:JvmName("LocalDataKt")

package dev.into.soundboard.main.util

// shared preference file names
private const val SHARED_PREF = "shared"
/**
 * These names must match the literal file names used in LocalData.
 */
private const val FIRST_TIME = "firstime"

const val RECENTLY_ADDED = "ra"

const val LOADED_ALL_EFFECTS = "firstTimeLoading"
const val APP_OPENED = "oa"

const val BASE_VID = "basevid.mp4"
const val MERGED_AUDIOS = "mas"
/**
 * Must never appear inside an effect's JSON, or splitting would break records apart.
 */
const val MERGE_DELIMETER = ":Q:"

const val AD_SEEN = "as"
const val AD_FREE = "af"
const val SHOW_LIVE_PLAY_PROMPT = "slpp"

const val REQUEST_DRAFT = "rd"
