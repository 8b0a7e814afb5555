// Stand-in for Play Core's OnSuccessListener: hears a task's result.
package com.google.android.play.core.tasks

interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}
