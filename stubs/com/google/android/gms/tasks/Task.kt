// Stand-in for Play services' Task. The Firebase stand-ins finish their work at once, so a Task is
// created already complete; its listeners are called on the main looper, as the real ones are.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor(
    private val value: TResult?,
    private val failure: Exception?
) {

    val isSuccessful: Boolean
        get() = failure == null

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> {
        if (isSuccessful) {
            @Suppress("UNCHECKED_CAST")
            Handler(Looper.getMainLooper()).post { listener.onSuccess(value as TResult) }
        }
        return this
    }

    internal companion object {
        fun <T> forResult(value: T?): Task<T> = Task(value, null)

        fun <T> forException(failure: Exception): Task<T> = Task(null, failure)
    }
}
