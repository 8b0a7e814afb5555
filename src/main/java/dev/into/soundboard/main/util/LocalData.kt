/*
 * Wraps the app's key-value storage. A private "shared" preferences file holds general keys, a
 * separate "firstime" file holds one-shot flags, and the default preferences are read through
 * string resource ids. Merged effects are kept as one string of Gson-serialized SoundEffect
 * objects joined by MERGE_DELIMITER, and every change rewrites that string under a lock on the
 * companion object. areAdsRemoved combines remote config, a purchase flag and a stored expiry
 * time. An instance holds only its context, so with() simply creates a new one.
 */
package dev.into.soundboard.main.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import androidx.preference.PreferenceManager

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import dev.into.soundboard.main.isAutomaticTimeEnabled
import dev.into.soundboard.main.isConfigEnabledWith
import dev.into.soundboard.main.model.SoundEffect

import java.lang.reflect.Type
import java.util.UUID

// shared preference file names
private const val SHARED_PREF = "shared"
private const val FIRST_TIME = "firstime"

const val RECENTLY_ADDED = "ra"

const val LOADED_ALL_EFFECTS = "firstTimeLoading"
const val APP_OPENED = "oa"

const val BASE_VID = "basevid.mp4"
const val MERGED_AUDIOS = "mas"
/**
 * Placed before every serialized effect in MERGED_AUDIOS, so the stored string begins with it.
 */
const val MERGE_DELIMITER = ":Q:"

const val AD_SEEN = "as"
const val AD_FREE = "af"
const val SHOW_LIVE_PLAY_PROMPT = "slpp"

const val REQUEST_DRAFT = "rd"

class LocalData(val context: Context) {

    /**
     * Looked up on each access rather than cached.
     */
    val default: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(context)

    private fun getSharedPreferences(): SharedPreferences = context.applicationContext.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)

    private fun getEditor(): SharedPreferences.Editor = getSharedPreferences().edit()

    private fun getFirstTimeSharedPreferences(): SharedPreferences = context.applicationContext.getSharedPreferences(FIRST_TIME, Context.MODE_PRIVATE)

    fun write(key: String, content: String?) {
        getEditor().putString(key, content).apply()
    }

    /**
     * commit writes synchronously and reports success, whereas write uses the asynchronous apply.
     */
    fun writeNow(key: String, content: String?): Boolean {
        return getEditor().putString(key, content).commit()
    }

    fun write(key: String, content: Boolean) {
        getEditor().putBoolean(key, content).apply()
    }

    fun remove(key: String) {
        getEditor().remove(key).apply()
    }

    fun exists(key: String): Boolean {
        return getSharedPreferences().contains(key)
    }

    /**
     * The key is the resource's string value; a null result falls back to def.
     */
    fun read(res: Int, def: String): String {
        return default.getString(context.getString(res), def) ?: def
    }

    fun read(res: Int, default: Boolean): Boolean {
        return this.default.getBoolean(context.getString(res), default)
    }

    fun read(key: String): String? {
        return getSharedPreferences().getString(key, null)
    }

    fun read(key: String, def: String): String {
        return getSharedPreferences().getString(key, def) ?: ""
    }

    fun writeObject(key: String, content: Any) {
        getEditor().putString(key, Gson().toJson(content)).apply()
    }

    /**
     * With no stored value, Gson receives null and returns null.
     */
    fun readObject(key: String, type: Type): Any? {
        val cont = read(key)
        return Gson().fromJson(cont, type)
    }

    fun read(key: String, def: Boolean): Boolean {
        return getSharedPreferences().getBoolean(key, def)
    }

    fun read(key: String, def: Long): Long {
        return getSharedPreferences().getLong(key, def)
    }

    fun write(key: String, content: Long) {
        getEditor().putLong(key, content).apply()
    }

    fun increment(key: String, by: Int = 1) {
        // A missing key starts at 0, so with by = 1 an absent key becomes 1.
        val toWrite = read(key, 0L) + by
        write(key, toWrite)
    }

    fun saveMergedEffect(effectToAdd: SoundEffect) {
        // Locking on Companion serializes this with removeMergedFile across all LocalData
        // instances; without it, two concurrent read-modify-write passes over the whole list could
        // drop an addition.
        synchronized(Companion) {
            val new = listOfMergedFiles.toMutableList()
            new.add(effectToAdd)

            var toApply = ""
            new.forEach {
                // Each entry is prefixed with the delimiter, so effects A and B are stored as
                // ":Q:A:Q:B".
                toApply += "$MERGE_DELIMITER${Gson().toJson(it)}"
            }
            // Also stores the effect's url as a plain value under the effect's id.
            write(effectToAdd.id, effectToAdd.url)
            write(MERGED_AUDIOS, toApply)

        }
    }

    /**
     * Runs on a new thread because it deletes a file, then posts then to the main looper once the
     * list has been rewritten.
     */
    fun removeMergedFile(fileToDelete: SoundEffect, then: () -> Unit) {
        Thread {
            synchronized(Companion) {
                val new = listOfMergedFiles.toMutableList()
                // Removal relies on SoundEffect equality; the file is deleted whether or not a
                // matching entry was found.
                new.remove(fileToDelete)
                fileToDelete.toFile(context).delete()

                var toApply = ""
                new.forEach {
                    toApply += "$MERGE_DELIMITER${Gson().toJson(it)}"
                }
                write(MERGED_AUDIOS, toApply)
            }
            // Posted after the lock is released, so then runs on the main thread after the
            // preferences have been updated in memory.
            Handler(Looper.getMainLooper()).post { then() }
        }.start()
    }

    /**
     * The leading delimiter makes the first split piece empty; Gson parses it to null and the let
     * skips it. The set drops duplicate entries by SoundEffect equality.
     */
    val listOfMergedFiles: List<SoundEffect> get() {
        val set = mutableSetOf<SoundEffect>()
        read(MERGED_AUDIOS, "")
                .split(MERGE_DELIMITER).forEach {
                    val type = object : TypeToken<SoundEffect>() {}.type
                    Gson().fromJson<SoundEffect>(it, type)?.let { set.add(it) }
                }
        return set.toList()
    }


    /**
     * Returns true only on the first call for an action and marks it as seen; later calls return
     * false.
     */
    fun isFirstTimeOf(action: String): Boolean {
        if (getFirstTimeSharedPreferences().getBoolean(action, true)) {
            getFirstTimeSharedPreferences().edit().putBoolean(action, false).apply()
            return true
        }
        return false
    }

    /**
     * Performs the same check without marking the action as seen.
     */
    fun isFirstTimeOfObserved(action: String): Boolean {
        if (getFirstTimeSharedPreferences().getBoolean(action, true)) {
            return true
        }
        return false
    }

    val areAdsRemoved: Boolean
        get() {
            if (!isConfigEnabledWith("ads_enabled", FirebaseRemoteConfig.getInstance())) return true
            if (purchasedRemoveAds) return true
            // AD_FREE holds an expiry time in milliseconds. A value stored 1000 ms ahead of now
            // gives 1000 > 0, which is true; a missing key defaults to now, gives 0 and is false.
            // The expiry is checked only while automatic time is enabled.
            return if (isAutomaticTimeEnabled(context)) {
                (read(AD_FREE, System.currentTimeMillis()) - System.currentTimeMillis()) > 0L
            } else false
        }

    val purchasedRemoveAds: Boolean
        get() = read("remove_ads", false)

    /**
     * Clears both private files; the default preferences are left untouched.
     */
    fun burnEverything() {
        context.applicationContext.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).edit().clear().apply()
        context.applicationContext.getSharedPreferences(FIRST_TIME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Creates a 3-character id from a random UUID, skipping its first character
     */
    val uniqueRequestId: String get() {
        // Generated once and stored, so every later read returns the same value.
        if(!exists("unid")){
            write("unid", UUID.randomUUID().toString().substring(1,4))
        }
        return read("unid", "")
    }

    companion object {
        fun with(context: Context): LocalData {
            return LocalData(context)
        }
    }

}
