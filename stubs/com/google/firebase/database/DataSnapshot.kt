// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of one node.
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, private val node: Any?) {

    val key: String?
        get() = ref.key

    val value: Any?
        get() = Tree.toJava(node)

    val childrenCount: Long
        get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (key, value) -> DataSnapshot(ref.child(key as String), value) }
            ?: emptyList()

    fun child(path: String): DataSnapshot {
        val childRef = ref.child(path)
        return DataSnapshot(childRef, Tree.at(node, childRef.path.drop(ref.path.size)))
    }

    fun hasChildren(): Boolean = childrenCount > 0

    /**
     * Fills models through Gson by field, not by the real SDK's getters and setters.
     */
    fun <T> getValue(valueType: Class<T>): T? = Tree.convert(node, valueType)
}
