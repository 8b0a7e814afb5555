package dev.into.soundboard.main.services

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import dev.into.soundboard.main.FILE_OPERATION_NTF_CH
import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.SoundEffect

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Downloads the effects queued in listOfFiles one by one, showing the progress in a notification,
 * and stops itself once the queue is empty.
 */
class FileBatchDownload : Service() {

    // The queue is only touched on the main thread; writeFile does its own work on the IO
    // dispatcher.
    private val scope = MainScope()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while running only adds to the queue, which the running loop drains as well.
        if (!onGoingBatchDownload) {
            onGoingBatchDownload = true
            scope.launch { downloadAll() }
        }
        return START_NOT_STICKY
    }

    private suspend fun downloadAll() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, FILE_OPERATION_NTF_CH)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.download_selected_list))
                .setOngoing(true)
        var done = 0
        var downloaded = 0
        while (listOfFiles.isNotEmpty()) {
            val effect = listOfFiles.removeAt(0)
            // Counts done items, the ones still queued and the current one. With 3 queued at the
            // start, total stays 3 on every step. It grows if another start adds effects while the
            // loop runs.
            val total = done + listOfFiles.size + 1
            // The same id every time, so each step replaces the one progress notification instead
            // of stacking new ones.
            manager.notify(NTF_BATCH_DOWNLOAD, builder.setContentText(effect.name)
                    .setProgress(total, done, false).build())
            // A failed download only counts as not downloaded; the rest go on.
            if (effect.writeFile(this)) downloaded++
            done++
        }
        // Replaces the progress notification. The text is downloaded/attempted, e.g. "2/3" when
        // one of three failed.
        manager.notify(NTF_BATCH_DOWNLOAD, builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.downloaded))
                .setContentText("$downloaded/$done")
                .setProgress(0, 0, false)
                .setOngoing(false).build())
        // Cleared before stopSelf so that a later start launches a new loop instead of only
        // queueing.
        onGoingBatchDownload = false
        stopSelf()
    }

    override fun onDestroy() {
        // Cancelling mid-queue leaves the unprocessed effects in listOfFiles. The flag is reset so
        // the next start drains them.
        scope.cancel()
        onGoingBatchDownload = false
        super.onDestroy()
    }

    companion object {
        // While true, the toasts of Extensions are dropped so each file does not toast.
        var onGoingBatchDownload = false
        val listOfFiles = mutableListOf<SoundEffect>()
    }
}

/**
 * Differs from NTF_STITCH so that a download and a merge notification can show side by side.
 */
private const val NTF_BATCH_DOWNLOAD = 2101
