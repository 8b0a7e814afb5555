// Stand-in for Play Core's Task: an already finished, successful task; listeners hear its result
// on the main looper.
package com.google.android.play.core.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor(private val result: T) {

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
        return this
    }
}
