// Stand-in for Firebase Remote Config. Defaults come from the app's res/xml defaults file; the
// "fetched" values from the JSON object (key -> value) in the file named by the system property
// "firebase.remoteconfig" (none when unset). Values read are the activated ones, then the defaults.
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.xmlpull.v1.XmlPullParser
import java.io.File

class FirebaseRemoteConfig private constructor() {

    private val lock = Any()
    private var defaults: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null
    /**
     * Activated values live only in memory here; the real SDK keeps them on disk, so they survive
     * an app restart.
     */
    private var active: Map<String, String> = emptyMap()

    fun setDefaultsAsync(resourceId: Int): Task<Void> = try {
        val context = FirebaseInitProvider.applicationContext()
            ?: throw IllegalStateException("no application context")
        val values = readDefaults(context.resources.getXml(resourceId))
        synchronized(lock) { defaults = values }
        Task.forResult(null)
    } catch (e: Exception) {
        Log.w(TAG, "setDefaultsAsync failed", e)
        Task.forException(e)
    }

    /**
     * The interval is ignored and the file is read on every call; the real fetch returns cached
     * values until the interval has passed.
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> = try {
        val values = readFetched()
        synchronized(lock) { fetched = values }
        Task.forResult(null)
    } catch (e: Exception) {
        Log.w(TAG, "fetch failed", e)
        Task.forException(e)
    }

    fun activate(): Task<Boolean> = synchronized(lock) {
        val values = fetched
        if (values != null) {
            active = values
            fetched = null
        }
        Task.forResult(values != null)
    }

    fun fetchAndActivate(): Task<Boolean> {
        val fetch = fetch(0)
        return if (fetch.isSuccessful) activate() else Task.forException(IllegalStateException("fetch failed"))
    }

    fun getString(key: String): String = synchronized(lock) { active[key] ?: defaults[key] ?: "" }

    fun getBoolean(key: String): Boolean = getString(key).trim().lowercase() in TRUE_VALUES

    // <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>
    private fun readDefaults(parser: XmlPullParser): Map<String, String> {
        val values = HashMap<String, String>()
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    if (tag == "entry") {
                        key = null
                        value = null
                    }
                }
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text.trim()
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry") key?.let { values[it] = value ?: "" }
                    tag = null
                }
            }
            event = parser.next()
        }
        return values
    }

    private fun readFetched(): Map<String, String> {
        val path = System.getProperty(FETCHED_PROPERTY) ?: return emptyMap()
        return JsonParser.parseString(File(path).readText()).asJsonObject.entrySet()
            .associate { (key, value) -> key to if (value is JsonPrimitive) value.asString else value.toString() }
    }

    companion object {
        private const val TAG = "FirebaseRemoteConfig"
        private const val FETCHED_PROPERTY = "firebase.remoteconfig"
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
