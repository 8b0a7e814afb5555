/*
 * Turns incoming Firebase Cloud Messaging data into request-status notifications.
 * onMessageReceived hands each message to handleRequestNotifications, which acts only when the
 * requestsv1, message and fulfilled keys are all present. requestNotification then builds a
 * notification that opens LandingActivity. The constants below are the intent extra keys and
 * values passed to that activity.
 */
package dev.into.soundboard.main.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dev.into.soundboard.main.R
import dev.into.soundboard.main.REQUEST_NTF_CH
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.ui.LandingActivity
import java.util.Random

class CloudMessaging : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        "message received".logWith("CloudMessagingKt")
        handleRequestNotifications(remoteMessage)
        super.onMessageReceived(remoteMessage)
    }

    private fun handleRequestNotifications(message: RemoteMessage) {
        if (message.data["requestsv1"] == null) return
        message.data["message"]?.let {
            // toBoolean is true only for the text true in any letter case. Any other value counts
            // as not fulfilled, and the server's message becomes the notification text.
            message.data["fulfilled"]?.let { fulfilled ->
                val isFulfilled = fulfilled.toBoolean()
                val title = getString(if (isFulfilled) R.string.ntf_request_added else R.string.ntf_request_more_detail)
                val content = if (isFulfilled) getString(R.string.ntf_request_added_content) else it
                requestNotification(title, content, isFulfilled)
            }
        }
    }

    private fun requestNotification(title: String, content: String, isFulfilled: Boolean) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder = NotificationCompat.Builder(this, REQUEST_NTF_CH)

        val targetIntent = Intent(this, LandingActivity::class.java).apply {
            // The activity receives REQUEST_RECENTLY_ADDED or REQUEST_NEED_DETAIL under
            // ACTION_LOAD, plus the shown text under NEED_MORE_DETAIL.
            putExtra(ACTION_LOAD, if (isFulfilled) REQUEST_RECENTLY_ADDED else REQUEST_NEED_DETAIL)
            putExtra(NEED_MORE_DETAIL, content)
        }

        notificationBuilder.apply {
            setSmallIcon(R.drawable.ic_ntf_request)
            setContentTitle(title)
            setContentText(content)
            setWhen(System.currentTimeMillis())
            setStyle(NotificationCompat.BigTextStyle().bigText(content))
            setAutoCancel(true).setOnlyAlertOnce(true)
            // The request code is random in 0 to 199. Two notifications that draw the same code
            // share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newer
            // ones.
            setContentIntent(PendingIntent.getActivity(applicationContext, Random().nextInt(200), targetIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) setShowWhen(true)
        }

        val ntf = notificationBuilder.build()
        // The notification id is random in 0 to 99, so a new notification that draws an id already
        // on screen replaces it.
        notificationManager.notify((Random().nextInt(100)), ntf)
    }

}

/**
 * Extra key paired with one of the values below; this service sets REQUEST_RECENTLY_ADDED or
 * REQUEST_NEED_DETAIL.
 */
const val ACTION_LOAD = "load"

const val LOAD_DOWNLOADED = "downloaded"

const val LOAD_TAG = "loadtag"

const val NEED_MORE_DETAIL = "needmoredetail"

const val REQUEST_RECENTLY_ADDED = "recentlyadded"

const val REQUEST_NEED_DETAIL = "needdetail"
