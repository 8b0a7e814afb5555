// Stand-in for Firebase Realtime Database: one in-memory tree for the whole process, seeded from the
// JSON file named by the system property "firebase.database.seed" (if set) on first use.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        /** For tests: empties the tree and drops all listeners; the seed file is read again on next use. */
        @JvmStatic
        fun reset() = Tree.reset()
    }
}

/**
 * The tree. A node is null, a String, Long, Double, Boolean, or a key-ordered map of non-null
 * nodes; nodes are never changed once stored, so snapshots can share them.
 */
internal object Tree {

    private const val SEED_PROPERTY = "firebase.database.seed"

    private class Registration(val path: List<String>, val listener: ValueEventListener)

    private val lock = Any()
    private var root: Any? = null
    private var seeded = false
    private val registrations = mutableListOf<Registration>()

    // Model classes keep their DatabaseReference in a field: it is not data.
    private val gson: Gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
        // Fields marked with the SDK's @Exclude are still read and written here, unlike the real
        // mapper, which leaves them out.
        override fun shouldSkipField(f: FieldAttributes) = f.name.contains('$')
        override fun shouldSkipClass(clazz: Class<*>) = clazz == DatabaseReference::class.java
    }).create()

    // Keys that are 32-bit integers come first, in numeric order, then the others as strings.
    private val keyOrder = Comparator<String> { a, b ->
        val ia = intKey(a)
        val ib = intKey(b)
        when {
            ia != null && ib != null -> ia.compareTo(ib)
            ia != null -> -1
            ib != null -> 1
            else -> a.compareTo(b)
        }
    }

    private fun intKey(key: String): Int? = key.toIntOrNull()?.takeIf { it.toString() == key }

    fun reset() = synchronized(lock) {
        root = null
        seeded = false
        registrations.clear()
    }

    private fun ensureSeeded() {
        if (seeded) return
        System.getProperty(SEED_PROPERTY)?.let { root = normalize(JsonParser.parseString(File(it).readText())) }
        seeded = true
    }

    fun read(path: List<String>): Any? = synchronized(lock) {
        ensureSeeded()
        at(root, path)
    }

    fun write(path: List<String>, value: Any?) {
        val node = normalize(value)
        synchronized(lock) {
            ensureSeeded()
            val before = root
            root = put(root, path, 0, node)
            for (registration in registrations) {
                val now = at(root, registration.path)
                if (at(before, registration.path) != now) deliver(registration, now)
            }
        }
    }

    /**
     * Listeners here only ever get onDataChange: nothing calls onCancelled, which the real SDK
     * calls when a read is refused, for example by security rules.
     */
    fun listen(path: List<String>, listener: ValueEventListener) = synchronized(lock) {
        ensureSeeded()
        val registration = Registration(path, listener)
        registrations.add(registration)
        deliver(registration, at(root, path))
    }

    fun unlisten(path: List<String>, listener: ValueEventListener) = synchronized(lock) {
        registrations.removeAll { it.path == path && it.listener === listener }
    }

    fun once(path: List<String>, listener: ValueEventListener) {
        val node = read(path)
        post { listener.onDataChange(DataSnapshot(DatabaseReference(path), node)) }
    }

    fun transact(path: List<String>, handler: Transaction.Handler) {
        var error: DatabaseError? = null
        var committed = false
        val node = synchronized(lock) {
            ensureSeeded()
            try {
                val result = handler.doTransaction(MutableData(toJava(at(root, path))))
                write(path, result.data.value)
                committed = true
            } catch (e: Exception) {
                error = DatabaseError(e.toString())
            }
            at(root, path)
        }
        val done = error
        val wasCommitted = committed
        post { handler.onComplete(done, wasCommitted, DataSnapshot(DatabaseReference(path), node)) }
    }

    private fun deliver(registration: Registration, node: Any?) = post {
        val active = synchronized(lock) { registrations.contains(registration) }
        if (active) {
            registration.listener.onDataChange(DataSnapshot(DatabaseReference(registration.path), node))
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun at(node: Any?, path: List<String>): Any? {
        var current = node
        for (key in path) current = (current as? Map<*, *>)?.get(key) ?: return null
        return current
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
        if (index == path.size) return value
        val map = TreeMap<String, Any>(keyOrder)
        (node as? Map<String, Any>)?.let { map.putAll(it) }
        val key = path[index]
        val child = put(map[key], path, index + 1, value)
        if (child == null) map.remove(key) else map[key] = child
        return if (map.isEmpty()) null else map
    }

    // App value -> node. Whole numbers become Long, other numbers Double; lists become maps keyed
    // "0", "1", ...; other objects are stored as the map of their fields.
    private fun normalize(value: Any?): Any? = when (value) {
        // Map keys are stored without checks here; the real SDK throws for keys containing . # $ [
        // or ].
        null -> null
        is String, is Boolean, is Long -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Number -> number(value.toDouble())
        is Map<*, *> -> mapNode(value.entries.map { it.key.toString() to it.value })
        is Collection<*> -> mapNode(value.mapIndexed { i, v -> i.toString() to v })
        is Array<*> -> mapNode(value.mapIndexed { i, v -> i.toString() to v })
        is JsonNull -> null
        is JsonPrimitive -> when {
            value.isBoolean -> value.asBoolean
            value.isNumber -> value.asString.toLongOrNull() ?: number(value.asDouble)
            else -> value.asString
        }
        is JsonObject -> mapNode(value.entrySet().map { it.key to it.value })
        is JsonArray -> mapNode(value.mapIndexed { i, v -> i.toString() to v })
        else -> normalize(gson.toJsonTree(value))
    }

    private fun number(d: Double): Any =
        if (d == Math.rint(d) && Math.abs(d) < 9.2e18) d.toLong() else d

    private fun mapNode(entries: List<Pair<String, Any?>>): Any? {
        val map = TreeMap<String, Any>(keyOrder)
        for ((key, value) in entries) normalize(value)?.let { map[key] = it }
        return if (map.isEmpty()) null else map
    }

    // A map whose keys are integers and fill more than half of 0..max reads back as a list.
    private fun listSize(map: Map<String, Any>): Int? {
        var max = -1
        for (key in map.keys) {
            val i = intKey(key) ?: return null
            if (i < 0) return null
            if (i > max) max = i
        }
        return if (2 * map.size > max + 1) max + 1 else null
    }

    // Node -> the plain Java value that DataSnapshot.value and MutableData.value hand out.
    @Suppress("UNCHECKED_CAST")
    fun toJava(node: Any?): Any? {
        val map = node as? Map<String, Any> ?: return node
        val size = listSize(map)
        if (size != null) {
            val list = ArrayList<Any?>(size)
            repeat(size) { list.add(null) }
            map.forEach { (key, value) -> list[key.toInt()] = toJava(value) }
            return list
        }
        val out = HashMap<String, Any?>()
        map.forEach { (key, value) -> out[key] = toJava(value) }
        return out
    }

    @Suppress("UNCHECKED_CAST")
    private fun toJson(node: Any?): JsonElement = when (node) {
        null -> JsonNull.INSTANCE
        is String -> JsonPrimitive(node)
        is Boolean -> JsonPrimitive(node)
        is Number -> JsonPrimitive(node)
        else -> {
            val map = node as Map<String, Any>
            val size = listSize(map)
            if (size != null) {
                JsonArray().apply {
                    for (i in 0 until size) add(toJson(map[i.toString()]))
                }
            } else {
                JsonObject().apply { map.forEach { (key, value) -> add(key, toJson(value)) } }
            }
        }
    }

    // getValue(Class): plain values as they are (numbers converted between Long, Int and Double),
    // maps filled into the model class through its fields.
    @Suppress("UNCHECKED_CAST")
    fun <T> convert(node: Any?, type: Class<T>): T? {
        if (node == null) return null
        val target = (type as Class<Any>).kotlin.javaObjectType
        val value = toJava(node)
        // A value that cannot be converted throws a plain RuntimeException here, where the real
        // SDK throws a DatabaseException.
        val out: Any? = when {
            target.isInstance(value) -> value
            value is Number && target == Long::class.javaObjectType -> value.toLong()
            // A number outside the 32-bit range is converted without complaint here; the real SDK
            // throws a DatabaseException for it.
            value is Number && target == Int::class.javaObjectType -> value.toInt()
            value is Number && target == Double::class.javaObjectType -> value.toDouble()
            value is Map<*, *> || value is List<*> -> gson.fromJson(toJson(node), target)
            else -> throw RuntimeException(
                "Failed to convert value of type ${value?.javaClass?.name} to ${type.name}")
        }
        return out as T?
    }
}
