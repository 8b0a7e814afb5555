// Stand-in for Play services' OnSuccessListener (callers pass lambdas).
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
