// Stand-in for Cast's CastOptions: the receiver application cast sessions would use.
package com.google.android.gms.cast.framework

class CastOptions private constructor(val receiverApplicationId: String?) {

    class Builder {
        private var receiverApplicationId: String? = null

        fun setReceiverApplicationId(id: String): Builder = apply { receiverApplicationId = id }
        fun build(): CastOptions = CastOptions(receiverApplicationId)
    }
}
