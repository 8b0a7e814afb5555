// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: topic subscriptions are only recorded.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

class FirebaseMessaging private constructor() {

    private val topics = LinkedHashSet<String>()

    /** The topics subscribed to so far (for tests). */
    val subscribedTopics: Set<String>
        get() = synchronized(topics) { topics.toSet() }

    /**
     * Names are not checked here; Firebase rejects invalid topic names.
     */
    fun subscribeToTopic(topic: String): Task<Void> {
        synchronized(topics) { topics.add(topic) }
        return Task.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
