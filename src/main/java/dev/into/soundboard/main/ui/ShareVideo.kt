/*
 * Activity that receives a sound effect as JSON in its launch intent and lets the user get a video
 * of it, then share it or save it to Downloads. onCreate reads the effect, prepares an
 * interstitial ad and probes the effect's video URL on a background thread. If the server returns
 * an mp4, videoAvailable is set and the remote video plays. Otherwise the transcode button runs
 * effect.createVideo with this activity as its TranscoderListener, and the completion callback
 * plays the file in externalCacheDir. Share and save use videoAvailable to choose between the
 * remote URL and that cached file, and the share and save buttons are enabled by the probe, by
 * transcode completion or by ad callbacks.
 */
package dev.into.soundboard.main.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.otaliastudios.transcoder.TranscoderListener
import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.copyTo
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.longToastWith
import dev.into.soundboard.main.shortToastWith
import dev.into.soundboard.main.toUri
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.LocalData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ShareVideo : Base(), TranscoderListener {
    lateinit var effect: SoundEffect
    /**
     * Set to true only after the server probe finds an mp4 at effect.videoUrl. When it is false,
     * share and save use the file the transcoder wrote in externalCacheDir.
     */
    private var videoAvailable: Boolean = false
    lateinit var interstitialAd: InterstitialAd
    /**
     * Each callback except load and open re-enables the share and save buttons, so the buttons
     * come back once an ad has failed, been clicked, left the app or been closed.
     */
    val adListener: AdListener = object : AdListener() {
        override fun onAdLoaded() {
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            // Code to be executed when an ad request fails.
            findViewById<Button>(R.id.shareVideo).isEnabled = true
            findViewById<Button>(R.id.saveVideo).isEnabled = true
        }

        override fun onAdOpened() {
        }

        override fun onAdClicked() {
            findViewById<Button>(R.id.shareVideo).isEnabled = true
            findViewById<Button>(R.id.saveVideo).isEnabled = true
        }

        override fun onAdLeftApplication() {
            findViewById<Button>(R.id.shareVideo).isEnabled = true
            findViewById<Button>(R.id.saveVideo).isEnabled = true
        }

        override fun onAdClosed() {
            findViewById<Button>(R.id.shareVideo).isEnabled = true
            findViewById<Button>(R.id.saveVideo).isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_video)
        MobileAds.initialize(context, getString(R.string.admob_id))
        setupAds()
        // Must run before checkVideoOnServer and the click listeners, because they all read
        // effect.
        effect = getEffect(intent)
        title = getString(R.string.title_share_video)
        // Tapping the video stops it and then resumes it, which reopens the current URI from the
        // start. Any exception is ignored.
        findViewById<VideoView>(R.id.videoView).setOnClickListener {
            try {
                findViewById<VideoView>(R.id.videoView).stopPlayback()
                findViewById<VideoView>(R.id.videoView).resume()
            } catch (ignored: Exception) {
            }
        }
        findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
            // The ad shows only when a clip shorter than 6 finishes. For example, with duration 3
            // and a loaded ad, the ad shows and closing it enables the buttons through adListener.
            if (interstitialAd.isLoaded && !ld.areAdsRemoved && effect.duration(context) < 6)
                interstitialAd.show()
        }
        checkVideoOnServer()
        findViewById<Button>(R.id.transcode).setOnClickListener {
            // Runs createVideo off the main thread and passes this activity as the listener, so
            // the transcode callbacks arrive here.
            Thread(Runnable {
                effect.createVideo(context, this)
            }).start()
        }
        findViewById<Button>(R.id.shareVideo).setOnClickListener {
            shareVideoFile(effect)
        }
        findViewById<Button>(R.id.saveVideo).setOnClickListener {
            saveVideoToDownloads()
        }
    }

    /**
     * The ad object is always assigned, so later isLoaded checks never touch an uninitialized
     * lateinit. The unit id, load and listener are set only when ads are not removed.
     */
    private fun setupAds(){
        interstitialAd = InterstitialAd(this)
        if (!ld.areAdsRemoved) {
            interstitialAd.adUnitId = context.getString(R.string.interstitial_ad_unit_id)
            interstitialAd.loadAd(AdRequest.Builder().build())
            // Set the AdListener.
            interstitialAd.adListener = adListener
        }
    }

    /**
     * Passing true also hides the transcode UI and enables share and save. Passing false only
     * stores the flag.
     */
    internal fun setVideoAvailable(value: Boolean) {
        if (value) {
            findViewById<ProgressBar>(R.id.transcodeProgress).visibility = View.GONE
            findViewById<Button>(R.id.transcode).visibility = View.GONE
            findViewById<TextView>(R.id.transcodeInfo).text = getString(R.string.transcode_info_video_available)
            findViewById<Button>(R.id.shareVideo).isEnabled = true
            findViewById<Button>(R.id.saveVideo).isEnabled = true
        }
        videoAvailable = value
    }

    private fun saveVideoToDownloads() {
        // Without the permission, this requests it with code 1 and returns.
        // onRequestPermissionsResult retries the save after the user grants it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else if (videoAvailable) {
            // For a server video, DownloadManager fetches the remote URL into public Downloads as
            // name.mp4 and shows a notification when it finishes.
            val destination = Uri.parse(effect.videoUrl ?: "")
            val request = DownloadManager.Request(destination)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "${effect.name}.mp4")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(context, getString(R.string.info_video_available_download), Toast.LENGTH_LONG).show()
        } else {
            // Otherwise the locally transcoded cache file is copied into Downloads under the same
            // name.
            val file = File(context.externalCacheDir, "${effect.name}.mp4")
            val outputFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "${effect.name}.mp4")
            file.copyTo(outputFile)
            findViewById<VideoView>(R.id.videoView).post {
                Toast.makeText(context, getString(R.string.info_file_saving_to_downloads), Toast.LENGTH_SHORT).show()
            }
            // The media scan indexes the copied file. The toast is posted through the VideoView so
            // it runs on the main thread whatever thread the scan callback uses.
            MediaScannerConnection.scanFile(context, arrayOf(outputFile.absolutePath), null) { _, _ ->
                findViewById<VideoView>(R.id.videoView).post {
                    Toast.makeText(context, getString(R.string.info_file_saved_to_downloads), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Code 1 matches the request made in saveVideoToDownloads.
            1 -> {
                // An empty result means the request was cancelled.
                if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Disables save for 1000 ms, then re-enables it and retries the save. Any
                    // exception from the retry becomes an error toast.
                    findViewById<Button>(R.id.saveVideo).isEnabled = false
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed(Runnable {
                        try {
                            findViewById<Button>(R.id.saveVideo).isEnabled = true
                            saveVideoToDownloads()
                        } catch (e: Exception) {
                            Toast.makeText(context, getString(R.string.toast_error_video_save), Toast.LENGTH_LONG).show()
                        }
                    }, 1000)
                } else {
                    Toast.makeText(context, getString(R.string.toast_warning_save_video_permission), Toast.LENGTH_LONG).show()
                }
            }
        }
        // super runs for every request code, not only code 1.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun checkVideoOnServer() {
        // The network probe must stay off the main thread. It uses a 1 s connect timeout and a 1.5
        // s read timeout. Any exception, including a malformed URL from a null videoUrl, is
        // swallowed, so videoAvailable stays false and the transcode path remains.
        Thread(Runnable {
            try {
                val url = URL(effect.videoUrl ?: "")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 1000
                conn.readTimeout = 1500
                conn.connect()
                val type = conn.contentType
                logWith(type, "IntodevTranscode")
                // Only the exact string "video/mp4" counts. A content type with parameters
                // appended would not match.
                if (conn.contentType == "video/mp4") {
                    val handler = Handler(Looper.getMainLooper())
                    // UI changes are posted to the main looper because this code runs on the
                    // worker thread.
                    handler.post(Runnable {
                        setVideoAvailable(true)
                        findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(effect.videoUrl))
                        findViewById<VideoView>(R.id.videoView).start()
                    })
                }
                conn.disconnect()
            } catch (e: Exception) {
            }
        }).start()
    }

    /**
     * The shared file is always externalCacheDir/name.mp4. It is downloaded first only when the
     * server has the video and the cached copy is missing or empty, so a second share reuses it.
     */
    private fun shareVideoFile(effect: SoundEffect) {
        Thread(Runnable {
            val file = File(context.externalCacheDir, "${effect.name}.mp4")
            if (videoAvailable && (!file.exists() || file.length() <= 0)) try {
                val url = URL(effect.videoUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 1000
                conn.readTimeout = 1500
                conn.connect()
                // false truncates any existing file. The stream is copied in 1024-byte chunks
                // until read returns -1.
                FileOutputStream(file, false).use { fos ->
                    conn.inputStream.use { inputStream ->
                        val buffer = ByteArray(1024)
                        var size = inputStream.read(buffer)
                        while (size != -1) {
                            fos.write(buffer, 0, size)
                            size = inputStream.read(buffer)
                        }
                    }
                }
                conn.disconnect()
            } catch (e: IOException) {
                // A failed download leaves no partial file behind and shares nothing.
                file.delete()
                shortToastWith(R.string.toast_error_video_download, context)
                return@Runnable
            }
            // The chooser is started from the main thread. When the server has no video, the file
            // shared here is the transcoder's output.
            val handler = Handler(Looper.getMainLooper())
            handler.post(Runnable {
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // The grant flags let the receiving app open the URI from toUri.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                sendIntent.type = "video/mp4"
                sendIntent.putExtra(Intent.EXTRA_STREAM, toUri(file, context))
                sendIntent.putExtra(Intent.EXTRA_TITLE, effect.name)
                startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_title)))
                // Records a per-effect flag under the key "shared" plus the id, so id 12 gives
                // "shared12".
                LocalData.with(context).write("shared${effect.id}", true)
                // Analytics errors are swallowed so they cannot affect the share, which has
                // already started.
                try {
                    val analytics = FirebaseAnalytics.getInstance(context)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "randommemes${effect.id}")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, effect.name)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio")
                    analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle)
                } catch (e: Exception) {
                }
            })
        }).start()
    }

    @Suppress("DEPRECATION")
    override fun onPostResume() {
        // The warning toast shows on every resume while the duration is over 30, not just the
        // first time.
        if (effect.duration(context) > 30)
            longToastWith(R.string.toast_create_video_warning, context)
        super.onPostResume()
    }

    private fun getEffect(intent: Intent): SoundEffect {
        // Reads the "effect" string extra from the launching intent and parses it with Gson.
        return Gson().fromJson(intent.getStringExtra("effect"), SoundEffect::class.java)
    }

    override fun onTranscodeProgress(progress: Double) {
        // Scales the fraction to a whole percent, truncating. For example, 0.425 becomes 42.
        findViewById<ProgressBar>(R.id.transcodeProgress).progress = (progress * 100).toInt()
    }

    /**
     * With ads removed, the buttons are enabled at once. With duration over 5, a loaded ad is
     * shown and the buttons are enabled. With duration 5 or less, the buttons wait for the ad
     * shown when playback finishes.
     */
    override fun onTranscodeCompleted(successCode: Int) {
        if (ld.areAdsRemoved) {
            findViewById<Button>(R.id.shareVideo).isEnabled = true
            findViewById<Button>(R.id.saveVideo).isEnabled = true
        } else if (effect.duration(context) > 5) {
            if (interstitialAd.isLoaded && !ld.areAdsRemoved) {
                interstitialAd.show()
            }
            findViewById<Button>(R.id.shareVideo).isEnabled = true
            findViewById<Button>(R.id.saveVideo).isEnabled = true
        }
        // Plays the same cache path that share and save read when the server has no video.
        val videoUri = "${context.externalCacheDir}/${effect.name}.mp4"
        findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(videoUri))
        findViewById<VideoView>(R.id.videoView).start()
    }

    /**
     * No UI change; the buttons and progress are left as they are.
     */
    override fun onTranscodeCanceled() {

    }

    /**
     * Does nothing with the exception; the UI stays as it was.
     */
    override fun onTranscodeFailed(exception: Throwable) {

    }
}
