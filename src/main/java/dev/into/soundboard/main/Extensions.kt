/*
 * Shared helpers for the soundboard. They cover media playback, file copying and stitching, remote
 * clip URLs, one-shot database reads, notification channels, toasts, and circular reveal
 * animations. Most are extensions or top-level functions that take a Context. They share two
 * pieces of state: the default SharedPreferences key "req", read and written by the request-time
 * pair, and the FileBatchDownload.onGoingBatchDownload flag, which mutes both toast helpers.
 * stitchFiles and the reveal animations report results through callbacks posted to the main
 * looper.
 */
package dev.into.soundboard.main

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.services.FileBatchDownload
import dev.into.soundboard.main.util.LocalData

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.SequenceInputStream
import java.util.Enumeration
import java.util.UUID
import java.util.Vector

const val REQUEST_NTF_CH = "ntf_req"
const val FILE_OPERATION_NTF_CH = "ntf_stitch_service"
const val HOSTING_DOMAIN = "hosting.example"
const val FILE_SERVER = "files.example"


/**
 * stop() can throw IllegalStateException when the player is not in a stoppable state. The catch
 * swallows that and anything reset() throws, so callers can invoke this without checking the
 * player state first.
 */
fun MediaPlayer.safeStop() {
    try {
        stop()
        reset()
    } catch (e: Exception) {
    }
}

/**
 * Copies the whole source through a channel transfer starting at position 0. Opening the
 * FileOutputStream creates the destination or truncates an existing one. Both channels are closed
 * in finally, and any failure is printed and rethrown to the caller.
 */
fun copyTo(src: File, dst: File) {
    val srcC = FileInputStream(src).channel
    val dstC = FileOutputStream(dst).channel
    try {
        srcC.transferTo(0, srcC.size(), dstC)
    } catch (e: Exception) {
        e.printStackTrace()
        throw e
    } finally {
        srcC.close()
        dstC.close()
    }
}

fun String.buildClipUrl(flavor: String = "randommemes"): String {
    return when {
        startsWith("http://") -> replaceFirst("http", "https")
        startsWith("https://") -> this
        else -> {
            val cdnUrl = FirebaseRemoteConfig.getInstance().getString("main_server")
            "https://$cdnUrl/$flavor/$this"
        }
    }
}

/**
 * keepSynced(true) keeps this location cached locally, so the single-value read can be answered
 * from the synced copy. On cancellation only a log call runs and fetched is never invoked.
 */
fun DatabaseReference.fetchDataOnce(fetched: (DataSnapshot) -> Unit) {
   keepSynced(true)
    addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snap: DataSnapshot) {
           fetched(snap)
        }

        override fun onCancelled(error: DatabaseError) {
            error.message.also { msg ->
               "cancelled $msg".logWith("Database Error")
            }
        }
    })
}

/**
 * Pairs with markRequestTime. The result is true for 30 seconds after the last mark: marked at t,
 * it holds until t + 30000 ms. If no mark was ever written, the default 0 makes it false.
 */
fun getUserRequestedRecently(context: Context): Boolean =
    context.run {
        val cacheTime =
            PreferenceManager.getDefaultSharedPreferences(this).getLong("req", 0)
        return System.currentTimeMillis() < cacheTime + 30000
    }

fun markRequestTime(context: Context) {
    PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putLong("req", System.currentTimeMillis()).apply()
}

/**
 * The id is created once and persisted through LocalData, so later calls return the same value.
 * substring(1, 4) keeps three characters of a fresh random UUID.
 */
fun getUniqueId(context: Context): String =
    context.run {
        val ld = LocalData.with(this)
        if (!ld.exists("unid")) {
            ld.write("unid", UUID.randomUUID().toString().substring(1, 4))
        }
        return ld.read("unid", "")
    }

/**
 * Returns false when there is no active network or when any exception is thrown while querying
 * ConnectivityManager.
 */
fun isInternetAvailable(context: Context): Boolean =
    context.run {
        var available = false
        try {
            (getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager)
                        .activeNetworkInfo?.also { network ->
                            available = network.isConnectedOrConnecting
                        }
        } catch (e: Exception) {
            // ignore
        }
        return available
    }

fun createNotificationChannels(context: Context): Unit = with(context) {

    // NotificationChannel exists only from API 26, so older devices return here and get no
    // channels.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }

    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .apply {
                // The request channel uses default importance with lights, a badge, the system
                // notification sound and vibration. The pattern follows Android's off/on
                // convention: wait 400 ms, vibrate 300, pause 200, vibrate 400.
                NotificationChannel(REQUEST_NTF_CH,getString(R.string.request),
                    NotificationManager.IMPORTANCE_DEFAULT).apply{

                    description = getString(R.string.request_ntf_channel_description)
                    enableLights(true)
                    setShowBadge(true)
                    setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioAttributes.Builder()
                          .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                          .build())
                    lightColor = Color.BLUE
                    enableVibration(true)
                    vibrationPattern =
                          longArrayOf(400, 300, 200, 400)
               }.also { createNotificationChannel(it) }

                // file operation service notifications channel
                NotificationChannel(FILE_OPERATION_NTF_CH,
                    getString(R.string.file_operations_notification),
                    NotificationManager.IMPORTANCE_LOW).apply{
                      // Background file operations get a low-importance channel with no lights or
                      // badge, so their ongoing notifications stay quiet.
                      enableLights(false)
                      setShowBadge(false)
                      description =
                          getString(R.string.file_operations_notification_channel)
                }.also { createNotificationChannel(it) }
    }
}


/**
 * Sends a "stitch_files" analytics event carrying the file name and a fixed flavor. Any exception
 * is swallowed, so analytics failures never reach the stitching flow.
 */
fun FirebaseAnalytics.logStitchEvent(name: String) {
    try {
        Bundle().also {
            it.putString("file_name", name)
            it.putString("flavor", "randommemes")
            logEvent("stitch_files", it)
        }
    } catch (e: Exception) {

    }
}

@JvmName("isNotInstalledFunctionWith")
fun isNotInstalledWith(packageName: String, context: Context) = packageName.isNotInstalledWith(context)

/**
 * Counts a package as not installed either when it is missing or when it is present but disabled.
 */
fun String.isNotInstalledWith(context: Context) : Boolean {
    val pm = context.packageManager
    return try {
        !pm.getApplicationInfo(this, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
           true
    }
}

/**
 * Posting to the main looper lets background threads call this. Inside with(resId), this is the
 * string resource id passed to Toast.makeText. No toast is shown while a batch download is flagged
 * as ongoing.
 */
fun shortToastWith(resId: Int, context: Context): Unit = with(resId) {
    if (FileBatchDownload.onGoingBatchDownload) return
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, this, Toast.LENGTH_SHORT).show()
    }
}

@JvmName("longToastFunctionWith")
fun longToastWith(resId: Int, context: Context) = resId.longToastWith(context)

fun Int.longToastWith(context: Context) {
    if (FileBatchDownload.onGoingBatchDownload) return
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, this, Toast.LENGTH_LONG).show()
    }
}

/**
 * Before Lollipop only the television feature string is checked; from Lollipop on, leanback
 * support also counts.
 */
fun isDeviceTV(context: Context): Boolean =
    context.run {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                            || packageManager.hasSystemFeature("android.hardware.type.television")
        } else {
                packageManager.hasSystemFeature("android.hardware.type.television")
        }
    }

/**
 * Both INVISIBLE and GONE become VISIBLE, and VISIBLE becomes GONE, so a toggle never leaves the
 * view merely invisible.
 */
fun View.toggleVisibility () {
    if (this.visibility != View.VISIBLE) {
        this.visibility = View.VISIBLE
    } else if(this.visibility == View.VISIBLE) {
        this.visibility = View.GONE
    }
}

@JvmName("toUriFunction")
fun toUri(file: File, context: Context) = file.toUri(context)

fun File.toUri(context: Context): Uri {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
             Uri.fromFile(this)
    }else {
            FileProvider.getUriForFile(
                       context,
                       context.applicationContext.packageName + ".dev.into.soundboard.provider", this)
    }
}

@Throws(IOException::class)
fun File.toBytes(): ByteArray {
    var size = 0
    val temp = ByteArray(this.length().toInt())
    var bytes = ByteArray(this.length().toInt())
    val fis = FileInputStream(this)
    try {
        if (fis.read(temp, 0, this.length().toInt()).also { size = it }
                < this.length()) {
            var finalSize = (this.length().toInt() - size)
            while (finalSize > 0) {
                size = fis.read(bytes, 0, finalSize)
                System.arraycopy(bytes, 0, temp, this.length().toInt() - finalSize, size)
                finalSize -= size
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
        throw e
    } finally {
        fis.close()

    }
    return temp
}

/**
 * Integer percentage, truncated: 50.percentageOf(200) gives 25. Because the division is done in
 * doubles, 0 over 0 yields NaN, which toInt turns into 0.
 */
fun Int.percentageOf(that: Int) : Int {
    return ((this.toDouble() / that.toDouble()) * 100).toInt()
}

/**
 * Concatenates the effect files in list order into one mp3 in the external cache. The name joins
 * each effect's first 15 characters plus "...", so "Airhorn" and "Bruh" give
 * "Airhorn...Bruh....mp3".
 */
fun Context.stitchFiles(effects: List<SoundEffect>,
                        progress: (Int) -> Unit,
                        stitchedFile: (String, File) -> Unit
) {

    var size = 0L

    val elements = Vector<FileInputStream>()
    var stitchedName = ""

     for (effect in effects) { // open every effect file and build the combined name
        val file  = effect.toFile(this)
         size += file.length()
        elements.add(FileInputStream(file))
        stitchedName += effect.name.take(15) + "..."
    }

    val finalOutput = File(externalCacheDir.toString() + "/$stitchedName.mp3")
    finalOutput.createNewFile()

    // createTempFile makes empty files, so the two seeds start the SequenceInputStream chain
    // without adding any bytes. Each effect stream is then appended in order.
    val seedFile1 = File.createTempFile("pre", ".mp3")
    val seedFile2 = File.createTempFile("pre", ".mp3")
    val elms: Enumeration<FileInputStream> = elements.elements()
    var seq : SequenceInputStream = SequenceInputStream(FileInputStream(seedFile1), FileInputStream(seedFile2))
        for (fis in elms) seq = SequenceInputStream(seq, fis)

    val output = FileOutputStream(finalOutput)
    var tmp = seq.read()

    // Bytes are copied one at a time on a background thread. After each byte, the running count as
    // a share of the summed effect lengths is posted to the main thread as progress.
    Thread {

        var translated = 0
            while (tmp != -1) {
                ++translated
                output.write(tmp)
                tmp = seq.read()

                val percentage = translated.percentageOf(size.toInt())
                Handler(Looper.getMainLooper()).post {
                    progress(percentage)
                }
            }
            // Cleanup runs only after the last byte: the output and the sequence are closed, the
            // seed files deleted, and every effect stream closed before stitchedFile is posted
            // with the name and file.
            output.close()
            seq.close()
            seedFile1.delete()
            seedFile2.delete()

        val ee: Enumeration<FileInputStream> = elements.elements()

            for (f in ee) f.close()

            Handler(Looper.getMainLooper()).post {
                stitchedFile(stitchedName, finalOutput)
            }

    }.start()
}

/**
 * Unlike isNotInstalledWith, this checks existence only and counts a disabled package as
 * installed.
 */
fun Context.isPackageInstalled(targetPackage: String) : Boolean {
    val pm = packageManager
    try {
        "${targetPackage} - ${pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA)}"
            .logWith("Package installed")
        return true
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }
}

/**
 * Before Marshmallow, permissions are granted at install time, so the runtime check result is only
 * used on M and above.
 */
fun canChangeRingtone(context: Context) : Boolean = with(context) {
    val hasPermission = ContextCompat
                        .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission
           } else {
                true
    }
}

@JvmName("logFunctionWith")
fun logWith(message: String, tag: String) = message.logWith(tag)

infix fun String.logWith(tag: String) {
    }

fun isConfigEnabledWith(key: String, config: FirebaseRemoteConfig) : Boolean {
    return config.getBoolean(key)
}

/**
 * AUTO_TIME moved to Settings.Global in API 17. In both branches a missing setting defaults to 0,
 * which reads as disabled.
 */
fun isAutomaticTimeEnabled(context: Context) : Boolean = with(context) {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
        Settings.Global.getInt(contentResolver,
            Settings.Global.AUTO_TIME, 0) == 1
    }else{
        Settings.System.getInt(contentResolver,
            Settings.System.AUTO_TIME, 0) == 1
    }
}

/**
 * The reveal waits for the next layout pass so width and height are known. The listener removes
 * itself first, so the animation runs only once. For a 300×400 view, the radius is hypot(300, 400)
 * = 500.
 */
fun View.circularReveal() {

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
        return
    }

    object : View.OnLayoutChangeListener {

        override fun onLayoutChange(v: View,
                                    newLeft: Int,
                                    newTop: Int,
                                    newRight: Int,
                                    newBottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int) {

            v.removeOnLayoutChangeListener(this)

            val radius = Math.hypot(v.width.toDouble(), v.height.toDouble()).toFloat()
            // centre taken from the revealed view's own bounds
            val anim = ViewAnimationUtils.createCircularReveal(v, v.width / 2, v.height / 2,
                    0f, radius)
            anim.duration = 1000
            anim.interpolator = AccelerateDecelerateInterpolator()

            anim.start()
        }

    }.also {
        addOnLayoutChangeListener(it)
    }

}

/**
 * Shrinks the view from the distance between its centre and a corner down to zero: a 300×400 view
 * gives hypot(150, 200) = 250. Before Lollipop, the callback runs at once and visibility is left
 * unchanged.
 */
fun View.reversedCircularReveal (animationEnded: () -> Unit) {

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
        animationEnded()
        return
    }

    val x = width / 2
    val y = height / 2
    val radius = Math.hypot(x.toDouble(), y.toDouble()).toFloat()
    val shrinkCircle = ViewAnimationUtils.createCircularReveal(this, x, y, radius, 0f)
    shrinkCircle.duration = 500L

    object : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            // Once the circle has closed, the view is set INVISIBLE so it does not reappear at
            // full size after the animation ends.
            visibility = View.INVISIBLE
            animationEnded()
        }
    }.also {
        shrinkCircle.addListener(it)
    }

    shrinkCircle.start()
}
