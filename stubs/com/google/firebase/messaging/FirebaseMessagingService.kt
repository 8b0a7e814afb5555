// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: nothing delivers messages; a
// test calls onMessageReceived itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    final override fun onBind(intent: Intent?): IBinder? = null
}
