// Stand-in for Firebase Realtime Database's Transaction: the handler runs against the in-memory
// tree at once; onComplete is posted on the main looper.
package com.google.firebase.database

object Transaction {

    interface Handler {
        fun doTransaction(currentData: MutableData): Result

        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    class Result internal constructor(internal val data: MutableData)

    /**
     * This stub has no Transaction.abort(), unlike Firebase.
     */
    @JvmStatic
    fun success(resultData: MutableData): Result = Result(resultData)
}
