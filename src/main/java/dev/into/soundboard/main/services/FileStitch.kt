package dev.into.soundboard.main.services

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.google.firebase.analytics.FirebaseAnalytics

import dev.into.soundboard.main.FILE_OPERATION_NTF_CH
import dev.into.soundboard.main.R
import dev.into.soundboard.main.logStitchEvent
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.stitchFiles
import dev.into.soundboard.main.ui.MainActivity
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.MergingListener

/**
 * Joins the effects selected in merge mode, in the order they were tapped, into one file that is
 * saved as a merged effect; the listener hears the end whether the merge worked or not.
 */
class FileStitch : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start during a merge is dropped and leaves the selection as it is.
        if (onGoingMerge) return START_NOT_STICKY
        // A copy, so finishedMerging clearing the selection cannot change the list being stitched.
        val effects = MainActivity.selectedForMerging.toList()
        // An empty selection still ends through finishedMerging, so the listener hears the end and
        // the service stops.
        if (effects.isEmpty()) {
            finishedMerging()
            return START_NOT_STICKY
        }
        onGoingMerge = true
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, FILE_OPERATION_NTF_CH)
                .setSmallIcon(R.drawable.ic_merge_type_black_24dp)
                .setContentTitle(getString(R.string.menu_merge_audio))
                .setOngoing(true)
        // Starts at -1 so that the first report, 0 included, is shown.
        var shown = -1
        try {
            stitchFiles(effects, { percentage ->
                // Progress comes after every byte; the notification changes once per percent.
                if (percentage != shown) {
                    shown = percentage
                    manager.notify(NTF_STITCH, builder.setProgress(100, percentage, false).build())
                }
            }) { name, file ->
                // The merged effect keeps its file path as url, which saveMergedEffect also
                // records under its id, so it plays and shares like a downloaded effect.
                LocalData(this).saveMergedEffect(SoundEffect(name, file.absolutePath))
                FirebaseAnalytics.getInstance(this).logStitchEvent(name)
                manager.notify(NTF_STITCH, builder.setContentTitle(getString(R.string.merged))
                        .setContentText(name)
                        .setProgress(0, 0, false)
                        .setOngoing(false).build())
                // Runs only after the merged effect is saved and the final notification is posted.
                finishedMerging()
            }
        } catch (e: Exception) {
            // A file that cannot be opened ends the merge with nothing saved.
            finishedMerging()
        }
        return START_NOT_STICKY
    }

    private fun finishedMerging() {
        // Cleared before the listener is told, so the screen it updates sees an empty selection.
        MainActivity.selectedForMerging.clear()
        onGoingMerge = false
        // Null when no screen is showing the merge; the state above is reset either way.
        mergingListener?.finishedMerging()
        stopSelf()
    }

    companion object {
        // Set by the screen that shows the merge and cleared when it stops.
        var mergingListener: MergingListener? = null
        var onGoingMerge = false
    }
}

/**
 * Differs from NTF_BATCH_DOWNLOAD so both notifications can coexist.
 */
private const val NTF_STITCH = 2102
