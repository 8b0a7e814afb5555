/*
 * Models one sound clip and does everything done with it: resolving its remote URL, downloading
 * it, playing, sharing, tagging, and exporting it as a ringtone or video. The clip's local file
 * path is kept in LocalData under its id, and isDownloaded, toFile, soundUri and both writeFile
 * forms read or update that entry. A download first tries clipUrl, then steps through fallback,
 * which is filled from remote-config fallback servers and walked with the usedFallBack index.
 * Playback and selection state live in SoundBoard and MainActivity and are matched to this object
 * by id or by equality.
 */
package dev.into.soundboard.main.model

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.annotation.Keep

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy

import dev.into.soundboard.main.R
import dev.into.soundboard.main.copyTo
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.longToastWith
import dev.into.soundboard.main.model.ListItem.EffectListFilter
import dev.into.soundboard.main.safeStop
import dev.into.soundboard.main.shortToastWith
import dev.into.soundboard.main.toUri
import dev.into.soundboard.main.ui.MainActivity
import dev.into.soundboard.main.util.BASE_VID
import dev.into.soundboard.main.util.LocalData.Companion.with
import dev.into.soundboard.main.util.RECENTLY_ADDED
import dev.into.soundboard.main.util.SoundBoard

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.Charset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.TagOptionSingleton

const val MP3_MIME_TYPE: String = "audio/mpeg"

const val MPEG_MIME_TYPE: String = "audio/mp3"

/**
 * Equality and hashing come from all eight constructor properties, including the mutable tags,
 * fallback, info and dbRef. Changing any of them changes how this object compares in lists such as
 * selectedEffects. usedFallBack is declared in the body and is not compared.
 */
data class SoundEffect(
        val id: String = "",
        val url: String = "undefined",
        var fallback: MutableList<String> = mutableListOf(),
        var tags: List<String> = listOf(),
        var info: EffectInfo? = null,
        var dir: String = "randommemes",
        var dbRef: DatabaseReference? = null,
        val stats: Stats = Stats()
) {
    /**
     * With the save_to_storage preference on, uses a SampleStudio/randommemes folder under
     * external storage, creating it if absent. Otherwise it uses the app's external cache folder,
     * which Android reports as null when that storage is unavailable.
     */
    private fun storageDir(context: Context): File? {
        return if (with(context).read(R.string.save_to_storage, false)) {
            val directory = Environment.getExternalStorageDirectory()
            File("${directory.absolutePath}/SampleStudio/randommemes/").also {
                it.mkdirs()
            }
        }
        else context.externalCacheDir
    }

    /**
     * Fetches the background video used by createVideo on the calling thread, unless a file
     * already exists at the path stored under the BASE_VID key. A non-200 response returns
     * silently with nothing saved. Connection or read failures, with timeouts of 1 and 1.5
     * seconds, are thrown to the caller.
     */
    private fun downloadBaseVid(context: Context) {
        val filename = BASE_VID
        val savedPath = with(context).read(filename)
        if (isFileDownloaded(context, savedPath ?: "", filename)) return
        val server = FirebaseRemoteConfig.getInstance().getString("main_server")
        val url = "https://$server/randommemes/basevid.mp4"
        val destination = File(storageDir(context), BASE_VID)

        val connection = URL(url).openConnection() as HttpURLConnection

        connection.requestMethod = "GET"
        connection.connectTimeout = 1000
        connection.readTimeout = 1500
        connection.connect()

        if (connection.responseCode != HttpURLConnection.HTTP_OK) return

        val outputStream = destination.outputStream()
        val inputStream = connection.inputStream
        val buff = ByteArray(1024)
        var r = inputStream.read(buff)
        while (r != -1){ //while not end of file
            outputStream.write(buff, 0, r) //write to destination file
            r = inputStream.read(buff)
        }
        outputStream.close()
        inputStream.close()
        connection.disconnect()
        // Recording the absolute path under BASE_VID is what lets the existence check above skip
        // later downloads and lets createVideo find the file.
        with(context).writeNow(filename, destination.absolutePath)
    }

    val videoUrl: String
    get() {
        return clipUrl.replace(".mp3", ".mp4")
    }

    /**
     * Yields the stored local path when one exists for id, and otherwise the remote clipUrl, so a
     * clip that was never downloaded can still be streamed.
     */
    fun soundUri(context: Context) = with(context).read(id, clipUrl)

    /**
     * Counters as loaded with this object; play and share increment the live values through
     * dbRef's stats/played and stats/shared children, not these fields.
     */
    @Keep
    data class Stats(
            val played: Long = 0,
            val shared: Long = 0
    )

    fun playCount() = stats.played

    val clipUrl: String get() = when {
        url.startsWith("http://") -> url.replaceFirst("http", "https")
        url.startsWith("https://") -> url
        else -> FirebaseRemoteConfig.getInstance().getString("main_server").let { server ->
            "https://${server}/$dir/$url"
        }
    }


    /**
     * The file name $name.mp3 is only used when no path is stored for id and saving to storage is
     * on; the file is then looked for in storageDir.
     */
    fun isDownloaded(context: Context): Boolean =
            with(context).read(id).let {
                isFileDownloaded(
                        context,
                        it ?: "",
                        "$name.mp3"
                )
            }

    /**
     * With no saved path and storage saving on, looks for filename in storageDir. In every other
     * case only savedPath itself is checked.
     */
    private fun isFileDownloaded(context: Context,
                                 savedPath: String,
                                 filename: String
    ) : Boolean {
        return when {
            savedPath.isEmpty() && with(context).read(R.string.save_to_storage, false) -> {
                File(storageDir(context), filename).exists()
            }
            else -> {
                File(savedPath).exists()
            }
        }
    }

    /**
     * Index into fallback of the URL being tried, where -1 means clipUrl itself. Each failed
     * attempt increments it before the next lookup, and nothing here resets it, so a later
     * download on the same object continues past entries already tried. Once it runs past the end,
     * getOrNull yields null and the download reports failure.
     */
    private var usedFallBack = -1

    /**
     * Length in whole seconds, truncated, so a 4500 ms clip gives 4. An undownloaded clip gives 0
     * without the file being opened. A missing duration tag reads as 1 ms, which also gives 0.
     */
    fun duration(context: Context) = if (!isDownloaded(context)) 0 else {
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(context, toFile(context).toUri(context))
        (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "1").toLong()
                .div(1000).toInt()
    }

    /**
     * Does nothing at API 17 and below. Otherwise it fetches the base video on the calling thread,
     * then has Transcoder write <externalCacheDir>/<name>.mp4 from repeated copies of that video
     * plus this clip's audio. Progress and results go to listener.
     */
    fun createVideo(context: Context, listener: TranscoderListener) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) return
        downloadBaseVid(context)
        val outputFile: String = "${context.externalCacheDir}/$name.mp4"

        // The video track is re-encoded at one frame per second, with no target bit rate set.
        val videoStrategy = DefaultVideoStrategy.Builder()
                .bitRate(DefaultVideoStrategy.BITRATE_UNKNOWN)
                .frameRate(1)
                .build()

        Transcoder.into(outputFile)
            .setVideoTrackStrategy(videoStrategy)
            .setListener(listener)
            .apply {
                // The range is inclusive, so duration plus one copies of the base video are
                // queued; a 4-second clip gets 5.
                for (i in 0..duration(context)){
                    addDataSource(TrackType.VIDEO, File(with(context).read(BASE_VID)?: "").absolutePath)
                }
                addDataSource(TrackType.AUDIO, toFile(context).absolutePath)
            }
            .transcode()
    }

    /**
     * The database shared counter is bumped first, whether or not sharing later succeeds. An
     * undownloaded clip is fetched first with a toast, and the share sheet opens only if that
     * download reports success.
     */
    fun share(context: Context,
              defaultShare: Boolean = false) {
        dbRef?.child("stats/shared")
                ?.runTransaction(SoundBoard.incrementingTransaction)

        if (isDownloaded(context)) {
            shareFileWith(context, defaultShare)
        }
        else {
            Toast.makeText(
                    context,
                    context.getString(R.string.toast_saving_file),
                    Toast.LENGTH_LONG
            ).show()
            writeFile(context) { _, downloaded ->
                if (downloaded) shareFileWith(context, defaultShare)
            }
        }
    }

    fun hasTag(tag: String) = tags.contains(tag)

    /**
     * Builds a new list instead of mutating the old one and does not check for duplicates, so
     * adding an existing tag stores it twice.
     */
    fun addTag(tag: String) {
        tags = tags.toMutableList().apply {
            add(tag)
        }.toList()
    }

    fun addTags(vararg tags: String) {
        for (tag in tags) {
            addTag(tag)
        }
    }

    /**
     * Adds ALL plus one filter tag for each state that holds right now. Calling it again adds the
     * same tags a second time. Each call also advances the recently-added counter through
     * isRecentlyAdded.
     */
    fun addCategoryTags(context: Context) {
        addTag(EffectListFilter.ALL.toString())

        if (isDownloaded(context)) addTag(EffectListFilter.DOWNLOADED.toString())

        if (this.isShared(context)) addTag(EffectListFilter.SHARED.toString())

        if (this.isStarred(context)) addTag(EffectListFilter.STARRED.toString())

        if (this.isRequested()) addTag(EffectListFilter.REQUESTED.toString())

        if (isRecentlyAdded(context)) {
            addTag(EffectListFilter.NEW.toString())
        }
    }

    /**
     * The marker strings are removed wherever they occur in id, not only at the start;
     * [Request]Horn gives Horn.
     */
    val name: String get() = id.replace("[İstek]", "")
                        .replace("[Request]", "")
                        .replace("[Removed]", "")

    /**
     * Unlike name, these checks look only at the start of id. A marker in the middle is still
     * stripped from name but does not make the effect requested or removed.
     */
    fun isRequested(): Boolean = id.startsWith("[İstek]") || id.startsWith("[Request]")

    fun isRemoved(): Boolean = id.startsWith("[Removed]")

    fun isStarred(context: Context): Boolean =
            with(context).read("starred$id", false)

    fun isShared(context: Context): Boolean =
            with(context).read("shared$id", false)

    /**
     * The counter for this id is incremented on every call before being compared with 5, so each
     * check itself moves the count toward the limit. addedForFirstTime stores 5, which already
     * fails the test.
     */
    fun isRecentlyAdded(context: Context): Boolean =
            with(context).run {
                increment("$RECENTLY_ADDED$id")
                read("$RECENTLY_ADDED$id", 0L) < 5
            }

    fun addedForFirstTime(context: Context) {
        with(context).write("$RECENTLY_ADDED$id", 5L)
    }

    /**
     * Writes the negation of the current star and then reads it back, so the callback receives the
     * new state; an unstarred effect passes true.
     */
    fun toggleStar(context: Context, starred: (Boolean) -> Unit) {
        with(context).write("starred$id", !this.isStarred(context))
        starred(this.isStarred(context))
    }

    /**
     * When id has no stored path, an empty path is used instead of null, so the result is never
     * null.
     */
    fun toFile(context: Context) = File(with(context).read(id) ?: "")

    private fun fileUri(context: Context) = toFile(context).toUri(context)

    /**
     * The share_apps preference holds either all or a package name; any other value than all
     * limits the share intent to that package.
     */
    private fun shouldShareDirectly(context: Context) =
            with(context).read(R.string.share_apps, "all") != "all"

    /**
     * Case-insensitive substring match, tried against the cleaned name first and then against each
     * tag.
     */
    fun contains(query: String) = when {
        name.contains(query, true) -> true
        tags.any { it.contains(query, true) } -> true
        else -> false
    }

    /**
     * Selection outranks playback, so an effect chosen for merging or multi-selection shows
     * SELECTED even while it plays. PLAYING also needs the file to be downloaded, so a clip
     * streaming from clipUrl shows IDLE_OR_PAUSED.
     */
    fun playBackState(context: Context): EffectPlayBackState {
        fun effectPlayBackState() = when {
            (isDownloaded(context) && id == SoundBoard.lastPlayed) ->
                EffectPlayBackState.PLAYING
            else ->
                EffectPlayBackState.IDLE_OR_PAUSED
        }

        // contains uses data-class equality. A list matches only if it holds an object whose
        // constructor properties all equal this one's, including tags and fallback.
        val isMerging = MainActivity.mergeModeEnabled && MainActivity.selectedForMerging.contains(this)
        val isSelected = SoundBoard.multiSelectionMode && SoundBoard.selectedEffects.contains(this)

        return when {
            isMerging || isSelected ->
                EffectPlayBackState.SELECTED
            else -> effectPlayBackState()
        }
    }

    /**
     * Sends the stored file as audio/mp3 through a chooser, limited to the preferred app unless
     * defaultShare is true. The shared flag is set as soon as the chooser starts, before the user
     * picks a target. Analytics failures are ignored.
     */
    private fun shareFileWith(context: Context, defaultShare: Boolean) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "audio/mp3"
            putExtra(Intent.EXTRA_STREAM, fileUri(context))
            putExtra(Intent.EXTRA_TITLE, name)
            if (!defaultShare && shouldShareDirectly(context)) {
                `package` = with(context).read(R.string.share_apps, "all")
            }
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)))
        with(context).write("shared$id", true)
        try {
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SHARE,
                    Bundle().apply {
                        putString(FirebaseAnalytics.Param.ITEM_ID, "randommemes$id")
                        putString(FirebaseAnalytics.Param.ITEM_NAME, name)
                        putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio")
                    })
        } catch (e: Exception) {
        }
    }

    fun writeFile(context: Context, downloaded: (downloadStarted: Boolean, downloaded: Boolean) -> Unit) {
        if (this.isRemoved()) {
            longToastWith(R.string.toast_copyright, context)
            downloaded(false, false)
            return
        }
        if (with(context).read(id) != null) {
            if (File(with(context).read(id) ?: "").exists()) {
                downloaded(false, true)
                return
            } else {
                with(context).write(id, null)
            }
        }
        downloadUrl(context, clipUrl) { completed ->
            downloaded(true, completed)
        }
    }

    /**
     * Coroutine form of the same checks, run on the IO dispatcher. Returns true when a usable file
     * exists or the download succeeds, and gives no signal of whether a download was started.
     */
    suspend fun writeFile(context: Context): Boolean =
            withContext(Dispatchers.IO) {
                when {
                    isRemoved() -> {
                        longToastWith(R.string.toast_copyright, context)
                        false
                    }
                    with(context).read(id) != null -> {
                        if (File(with(context).read(id) ?: "").exists()) {
                            true
                        }
                        else {
                            with(context).write(id, null)
                            downloadUrl(context, clipUrl)
                        }
                    }
                    else -> {
                        downloadUrl(context, clipUrl)
                    }
                }
            }

    /**
     * The fallback list is filled lazily on first use. A null or blank url returns false, which is
     * how the fallback chain ends: with three fallbacks, usedFallBack goes to 0, 1 and 2, then
     * index 3 yields null and false. Each retry is a recursive call.
     */
    private suspend fun downloadUrl(context: Context, url: String?) : Boolean {
        if (fallback.isEmpty()) addPresetFallbackUrls()

        if (url == null || url.isBlank()) return false

        return withContext(Dispatchers.IO) {
            try {
                val destination = File(storageDir(context), "$name.mp3")
                // Failures to open or connect are rethrown as a plain Exception, so they reach the
                // generic catch below and move on to the next fallback. A timeout during connect
                // therefore never reaches the SocketTimeoutException branch.
                val connection = runCatching {
                    (URL(url.replace(" ", "%20")).openConnection()) as HttpURLConnection
                }.getOrNull() ?: throw Exception()

                connection.requestMethod = "GET"
                connection.connectTimeout = 1800
                connection.readTimeout = 1300

                runCatching {
                    connection.connect()
                }.onFailure {
                    throw Exception()
                }

                // Only status 200 with a content type of exactly audio/mpeg or audio/mp3 counts as
                // a valid response. Anything else, such as an HTML error page, moves on to the
                // next fallback.
                val isAudioFile = connection.contentType == "audio/mpeg" || connection.contentType == "audio/mp3"
                if (connection.responseCode != HttpURLConnection.HTTP_OK || !isAudioFile) {
                    connection.disconnect()
                    return@withContext when {
                        fallback.isEmpty() -> false
                        else -> {
                            usedFallBack++
                            val urlOrNull = fallback.getOrNull(usedFallBack)
                            downloadUrl(context, urlOrNull)
                        }
                    }
                }

                val outputStream = runCatching {
                    destination.outputStream()
                }.getOrNull() ?: throw Exception()

                // Errors while copying are caught here and turn into false without trying any
                // fallback. The path is stored under id only after the whole body is written, so
                // this block never records a partial file.
                runCatching {
                    val inputStream = connection.inputStream
                    val buff = ByteArray(1024)
                    var r = inputStream.read(buff)
                    while (r != -1){ //while not end of file
                        outputStream.write(buff, 0, r) //write to destination file
                        r = inputStream.read(buff)
                    }
                    outputStream.close()
                    inputStream.close()
                    connection.disconnect()
                    with(context).write(id, destination.absolutePath)
                }.isSuccess
            } catch (e: SocketTimeoutException) {
                // Timeouts while reading the status or headers land here. The fallback toast shows
                // only while SoundBoard.fallbackUsed is false; that flag is shared by all effects
                // and is set right after.
                return@withContext when {
                    fallback.isEmpty() -> false
                    else -> {
                        if (!SoundBoard.fallbackUsed) {
                            shortToastWith(R.string.toast_timeout_fallback, context)
                        }
                        SoundBoard.fallbackUsed = true
                        usedFallBack++
                        val urlOrNull = fallback.getOrNull(usedFallBack)
                        downloadUrl(context, urlOrNull)
                    }
                }
            } catch (e: Exception) {
                // Same fallback handling as the timeout branch, after printing the stack trace.
                e.printStackTrace()
                return@withContext when {
                    fallback.isEmpty() -> false
                    else -> {
                        if (!SoundBoard.fallbackUsed) {
                            shortToastWith(R.string.toast_timeout_fallback, context)
                        }
                        SoundBoard.fallbackUsed = true
                        usedFallBack++
                        val urlOrNull = fallback.getOrNull(usedFallBack)
                        downloadUrl(context, urlOrNull)
                    }
                }
            }
        }
    }

    /**
     * Callback form of the download. It runs on a new Thread with a shorter 800 ms connect
     * timeout, and each fallback attempt starts another thread. Results from nested attempts are
     * posted to the main looper before finished is called.
     */
    private fun downloadUrl(context: Context,
                    url: String?,
                    finished: (completed: Boolean) -> Unit) {

        if (fallback.isEmpty()) addPresetFallbackUrls()

        if (url == null || url.isBlank()) {
            finished(false)
            return
        }

        Thread(object : Runnable {
            override fun run() {
                try {
                    //let's define destination first
                    val destination = File(
                            storageDir(context),
                            "$name.mp3"
                    )

                    val connection = (URL(url.replace(" ", "%20")).openConnection()) as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 800
                    connection.readTimeout = 1300
                    connection.connect()

                    val isAudioFile = connection.contentType == "audio/mpeg" || connection.contentType == "audio/mp3"
                    if (connection.responseCode != HttpURLConnection.HTTP_OK || !isAudioFile) {
                        connection.disconnect()
                        if (fallback.isNotEmpty()) {
                            usedFallBack++
                            val urlOrNull = fallback.getOrNull(usedFallBack)
                            downloadUrl(context, urlOrNull) { completed ->
                                Handler(Looper.getMainLooper()).post {
                                    finished(completed)
                                }
                            }
                        }

                        else {
                            finished(false)
                        }
                        return
                    }

                    val filePath = destination.absolutePath

                    // Passing false opens the file for overwrite, so an older copy with the same
                    // name is replaced.
                    val outputStream = FileOutputStream(destination, false)

                    val inputStream = connection.inputStream
                    val buff = ByteArray(1024)
                    var r = inputStream.read(buff)
                    while (r != -1){ //while not end of file
                        outputStream.write(buff, 0, r) //write to destination file
                        r = inputStream.read(buff)
                    }

                    outputStream.close()
                    inputStream.close()
                    connection.disconnect()

                    //Store the path of the downloaded file in local data
                    with(context).write(id, filePath)

                    Handler(Looper.getMainLooper()).post {
                        //called in the main thread
                        finished(true)
                    }
                } catch (e: SocketTimeoutException) {
                   // With an empty fallback list, both catch blocks report the failure at once.
                   if (fallback.isNotEmpty()) {
                       if (!SoundBoard.fallbackUsed) {
                           shortToastWith(R.string.toast_timeout_fallback, context)
                       }
                       SoundBoard.fallbackUsed = true
                       usedFallBack++
                       val urlOrNull = fallback.getOrNull(usedFallBack)
                       downloadUrl(context, urlOrNull) { completed ->
                           Handler(Looper.getMainLooper()).post {
                               finished(completed)
                           }
                       }
                   } else finished(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (fallback.isNotEmpty()) {
                        if (!SoundBoard.fallbackUsed) {
                            shortToastWith(R.string.toast_timeout_fallback, context)
                        }
                        SoundBoard.fallbackUsed = true
                        usedFallBack++
                        val urlOrNull = fallback.getOrNull(usedFallBack)
                        downloadUrl(context, urlOrNull) { completed ->
                            Handler(Looper.getMainLooper()).post {
                                finished(completed)
                            }
                        }
                    } else finished(false)
                }
            }

        }).start()
    }

    /**
     * Builds one fallback URL per remote-config fallback server by putting that server in place of
     * main_server in clipUrl, in a fresh random order each time. A clip whose URL lacks the main
     * server gets no fallbacks, so the list stays empty and this runs again on the next download.
     */
    private fun addPresetFallbackUrls() {
        with(Firebase.remoteConfig) {
            val mainServer = getString("main_server")

            if (!clipUrl.contains(mainServer)) return

            val fallbackServers = mutableListOf(
                    getString("fallback_server_1"),
                    getString("fallback_server_2"),
                    getString("fallback_server_3")
            ).apply { shuffle() }

            for (server in fallbackServers) {
                fallback.add(clipUrl.replace(mainServer, server))
            }
        }
    }

    /**
     * Copies the downloaded clip into the public folder named by dir, tags it with album, artist
     * and title, and asks the media scanner to index it. Any failure along the way is only logged,
     * and the caller gets no result.
     */
    fun setAsRingtone(dir: String, context: Context) {
        try{
            val destination = File(Environment.getExternalStoragePublicDirectory(dir), "$name.mp3")


            copyTo(toFile(context), destination)

            val tagOpt: TagOptionSingleton = TagOptionSingleton.getInstance()
            // Puts jaudiotagger into its Android mode before any file is read.
            tagOpt.setAndroid(true)

            val audioFile: AudioFile = AudioFileIO.read(destination)
            val tag = audioFile.tagOrCreateAndSetDefault
            val title = "SampleStudio - $name"
            // Encodes the title as ISO-8859-1 bytes and decodes them as UTF-8. An ASCII title such
            // as SampleStudio - Horn comes out unchanged; other characters may not.
            val encodedTitle = String(title.toByteArray(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8"))

            tag.setField(FieldKey.ALBUM, context.getString(R.string.app_name))
            tag.setField(FieldKey.ARTIST, "SampleStudio")
            tag.setField(FieldKey.TITLE, encodedTitle) //Song Title
            audioFile.commit()

            MediaScannerConnection.scanFile(
                    context,
                    arrayOf<String>(destination.absolutePath),
                    null
            ) { path, uri ->
                logWith("$path was scanned seccessfully: $uri", "SoundEffectKT")
            }
        }
        catch (e: Exception){
            logWith("there was problem when creating file $e - ${e.message}", "SoundEffectKT")
        }
    }

    /**
     * Copies src to dst through file channels. Errors opening either file are thrown to the
     * caller, while errors during the transfer are only printed. Once both channels are open, they
     * are closed in every case.
     */
    @Throws(IOException::class)
    private fun copyFile(src: File, dst: File) {
        val ic = FileInputStream(src).channel
        val oc = FileOutputStream(dst).channel

        try {
            ic.transferTo(0, ic.size(), oc)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ic.close()
            oc.close()
        }
    }

    class Live(val effect: SoundEffect)

    /**
     * Plays or stops the clip with no-op start and end callbacks.
     */
    fun play(context: Context) {
            this.play(
                    context,
                    {}, {}
            )
    }

    /**
     * Turns on looping on the shared player before play, and nothing here turns it off again. If
     * this clip is the one already playing, play stops it instead.
     */
    fun loop(context: Context) {
        SoundBoard.player().isLooping = true
        play(context)
    }

    /**
     * Acts as a toggle. If this id is already SoundBoard.lastPlayed, the end callback runs and the
     * player stops instead of replaying.
     */
    fun play(context: Context,
             playbackStarted: () -> Unit,
             playbackEnded: () -> Unit
    ) {
        val uri = soundUri(context)

        fun stopBecausePlaying() {
            playbackEnded()
            SoundBoard.player().safeStop()
            SoundBoard.purgeLastPlayed()
        }

        if (SoundBoard.lastPlayed == this.id) return stopBecausePlaying()

        // lastPlayed is set before preparation starts, so a second tap while the clip is still
        // loading also stops it.
        SoundBoard.lastPlayed = this.id

        //Play the media:
        SoundBoard.readyAndPlay(uri, {
            // This block runs once playback actually starts, so the played counter only counts
            // clips that began playing.
            dbRef?.child("stats/played")
                    ?.runTransaction(SoundBoard.incrementingTransaction)

            //Request audio focus
            SoundBoard.listenAudioFocus(context)

            //Say to user that playback started
            playbackStarted()
        }, {
            // Analytics for a play is sent from this end callback, not at start.
            playbackEnded()

            //When this function ends clear the last played media ID
            SoundBoard.purgeLastPlayed(id)

            logEffectPlay(context)
        })
    }

    /**
     * Logs a VIEW_ITEM event with the id prefixed by randommemes; any exception from analytics is
     * swallowed.
     */
    fun logEffectPlay(context: Context, category: String = "audio") {
        //Record this action to Firebase Analytics API
        try {
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM,
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "randommemes$id")
                    putString(FirebaseAnalytics.Param.ITEM_NAME, name)
                    putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
                })
        } catch (e: Exception) {
        }
    }

    /**
     * Minimal id, url and info holder. wrapped rebuilds a full SoundEffect with every other
     * property at its default: dir randommemes, no tags, no dbRef and zero stats.
     */
    class SimpleEffect(val id: String, val url: String, val info: EffectInfo? = null) {
        fun wrapped() = SoundEffect(id, url, info = info)
    }

    val simple get() = SimpleEffect(id, url, info)

    companion object {
        // One shared placeholder with id and url undefined. Its mutable tags, fallback and
        // usedFallBack are shared by every place that uses it.
        val emptySoundEffect = SoundEffect("undefined", "undefined")
    }
}
