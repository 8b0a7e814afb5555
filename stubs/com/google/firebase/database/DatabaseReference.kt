// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

class DatabaseReference internal constructor(internal val path: List<String>) {

    val key: String?
        get() = path.lastOrNull()

    val parent: DatabaseReference?
        get() = if (path.isEmpty()) null else DatabaseReference(path.dropLast(1))

    /**
     * Path segments are not checked here; the real SDK throws a DatabaseException for names
     * containing . # $ [ or ].
     */
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(path + pathString.split('/').filter { it.isNotEmpty() })

    fun push(): DatabaseReference = child(PushKeys.next())

    fun setValue(value: Any?): Task<Void> {
        Tree.write(path, value)
        return Task.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun keepSynced(keepSynced: Boolean) {
        // Everything is local already.
    }

    /**
     * Runs the handler once, on the calling thread; the real SDK may run doTransaction several
     * times, off the main thread.
     */
    fun runTransaction(handler: Transaction.Handler) = Tree.transact(path, handler)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Tree.listen(path, listener)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = Tree.once(path, listener)

    fun removeEventListener(listener: ValueEventListener) {
        Tree.unlisten(path, listener)
    }

    override fun equals(other: Any?) = other is DatabaseReference && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = "/" + path.joinToString("/")
}

// push() keys: 8 characters of time then 12 random ones, from an alphabet in ASCII order, so
// later keys sort after earlier ones (within one millisecond the random part is counted up).
private object PushKeys {
    private const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private var lastTime = 0L
    private val suffix = IntArray(12)

    @Synchronized
    fun next(): String {
        var time = System.currentTimeMillis()
        if (time > lastTime) {
            for (i in suffix.indices) suffix[i] = (Math.random() * 64).toInt()
        } else {
            time = lastTime
            var i = suffix.size - 1
            while (i >= 0 && suffix[i] == 63) suffix[i--] = 0
            if (i >= 0) suffix[i]++ else time++
        }
        lastTime = time
        val out = StringBuilder()
        var t = time
        repeat(8) {
            out.insert(0, CHARS[(t % 64).toInt()])
            t /= 64
        }
        suffix.forEach { out.append(CHARS[it]) }
        return out.toString()
    }
}
