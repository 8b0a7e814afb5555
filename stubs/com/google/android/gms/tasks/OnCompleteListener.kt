// Stand-in for Play services' OnCompleteListener (callers pass lambdas).
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
