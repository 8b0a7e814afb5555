/*
 * Robolectric tests for the actions on a MainActivity sound row (star, share, play count,
 * download, ringtone, info and video sharing) and for the PermissionRequest screen. A ClipServer
 * serves an untagged MP3 built from bare frames, a real PNG, a short video and a base video under
 * /randommemes/. backend points main_server at it and pushes one effect. Downloads and file work
 * finish off the main thread, so waitFor polls a condition every 20 ms while draining the main
 * looper and fails after 10 s. The server is shut down after every test, and some tests stop it
 * early to check failure paths.
 */
package dev.into.soundboard.main.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import dev.into.soundboard.main.ClipServer
import dev.into.soundboard.main.R
import dev.into.soundboard.main.idleMain
import dev.into.soundboard.main.model.EffectInfo as Info
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.resetBackend
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SoundActionsTest {

    /** Eight MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz: 417 bytes each), no tag. */
    private val mp3 = ByteArray(417 * 8).also { b ->
        for (f in 0 until 8) byteArrayOf(-1, -5, -112, 100).copyInto(b, f * 417)
    }
    /**
     * A real PNG encoding of a 4×4 bitmap, so the info screen can decode it into a drawable.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    /**
     * Served as b.mp4; the sharing test compares the shared file with these bytes one by one.
     */
    private val video = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)
    /**
     * b.mp3 has a matching b.mp4 and a.mp3 has none, which decides whether ShareVideo can share at
     * once or must transcode; basevid.mp4 is what transcoding downloads.
     */
    private val server = ClipServer(mapOf("a.mp3" to ("audio/mpeg" to mp3), "b.mp3" to ("audio/mpeg" to mp3),
        "b.mp4" to ("video/mp4" to video), "i.png" to ("image/png" to png), "basevid.mp4" to ("video/mp4" to ByteArray(64))
    ).mapKeys { "/randommemes/${it.key}" })
    private val app get() = RuntimeEnvironment.getApplication()

    /** FileProvider caches each authority's roots statically; every Robolectric test has new folders. */
    @Before
    fun forgetProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After
    fun tearDown() = server.shutdown()

    /** Points main_server at the clip server and puts [effect] into effects/randommemes. */
    private fun backend(effect: SoundEffect): DatabaseReference {
        // Resets the config to just main_server, then returns the effect's push reference so tests
        // can read its stats back.
        resetBackend(mapOf("main_server" to server.host))
        return FirebaseDatabase.getInstance().reference.child("effects/randommemes").push().also { it.setValue(effect) }
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The assertion inside the loop fails the test once 10 s have passed without the condition
        // becoming true.
        while (!done()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20); idleMain() }
    }

    /** Starts MainActivity and returns it with its first sound row. */
    private fun mainWithRow(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        // The !! fails at once if the layout has no recyclerView, and the measure and layout calls
        // let row 0 be created.
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)!!
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Row 0 is the single pushed effect.
        return main to list.getChildAt(0)
    }

    /** Taps the sound's name (download and play) and waits for the file. */
    private fun download(main: MainActivity, row: View) {
        row.findViewById<View>(R.id.name)!!.performClick()
        // Only the name "Airhorn" is checked, so callers must push an effect with that name.
        waitFor { SoundEffect("Airhorn").isDownloaded(main) }
    }

    private fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * Reads the target intent wrapped in a chooser; each call consumes the next started activity,
     * and the result is null when none was started.
     */
    private fun chooserTarget(main: android.app.Activity): Intent? =
        shadowOf(main).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT)

    /**
     * Works like the request reader in the other tests: the value stays null unless idleMain
     * delivers the callback.
     */
    private fun dbValue(ref: DatabaseReference): Any? {
        var value: Any? = null
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) { value = snap.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idleMain()
        return value
    }

    @Test
    fun starShareAndPlayCount() {
        // Kept in the public SampleStudio folder; shared straight to one app unless long-pressed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("save_to_storage", true)
            .putString("share_apps", "com.whatsapp").commit()
        val ref = backend(SoundEffect("Airhorn", "a.mp3", stats = SoundEffect.Stats(played = 7)))
        val (main, row) = mainWithRow()
        row.findViewById<View>(R.id.name)!!.performLongClick()
        row.tap(R.id.starred)
        assertTrue(SoundEffect("Airhorn").isStarred(main))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.starred)!!.visibility)

        // Sharing first downloads the clip, so the test waits for the chooser.
        row.tap(R.id.share)
        var sent: Intent? = null
        waitFor { sent = chooserTarget(main); sent != null }
        // With share_apps set, a plain tap aims the share straight at that package.
        assertEquals("com.whatsapp", sent!!.`package`)
        val uri = sent!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // With save_to_storage on, the file is exposed through the FileProvider's sample_studio
        // root, and it holds the full clip.
        assertEquals("content://dev.into.soundboard.main.dev.into.soundboard.provider/sample_studio/randommemes/Airhorn.mp3", uri.toString())
        assertEquals(mp3.size, main.contentResolver.openInputStream(uri)!!.readBytes().size)
        assertTrue(SoundEffect("Airhorn").isShared(main))
        // A share adds one to stats/shared, which the database returns as a Long.
        assertEquals(1L, dbValue(ref.child("stats/shared")))

        row.findViewById<View>(R.id.share)!!.performLongClick()
        // A long-press shares through the chooser with no fixed package.
        assertNull(chooserTarget(main)!!.`package`)
        row.tap(R.id.downloaded)
        // The play count shown comes from stats.played.
        assertEquals("7", row.findViewById<TextView>(R.id.playCount)!!.text.toString())
    }

    @Test
    fun shareOfMissingClipStartsNoChooser() {
        // All four servers are the same host, so a clip that is missing is tried once on each.
        resetBackend(mapOf("main_server" to server.host, "fallback_server_1" to server.host,
            "fallback_server_2" to server.host, "fallback_server_3" to server.host))
        FirebaseDatabase.getInstance().reference.child("effects/randommemes").push().setValue(SoundEffect("Gone", "gone.mp3"))
        val (main, row) = mainWithRow()
        row.tap(R.id.share)
        // Four requests mean every server has been tried; the pause lets any late callbacks run
        // before the checks.
        waitFor { server.server.requestCount == 4 }
        Thread.sleep(500); idleMain()
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(SoundEffect("Gone").isShared(main))
    }

    @Test
    fun setAsRingtoneAsksPermissionThenCopiesTagsAndScans() {
        backend(SoundEffect("Airhorn", "a.mp3"))
        val (main, row) = mainWithRow()
        download(main, row)
        row.tap(R.id.downloaded)
        row.tap(R.id.ringtone)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The test delivers the grant to the activity itself with request code 1, as the system
        // would.
        main.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        row.tap(R.id.ringtone)
        val types = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 is the ringtone choice, as the final toast confirms.
        types.listView.performItemClick(null, 1, 1)
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Airhorn.mp3")
        // The copy in the public ringtones folder carries a title and artist tag and is handed to
        // the media scanner.
        val tag = AudioFileIO.read(file).tag
        assertEquals("SampleStudio - Airhorn", tag.getFirst(FieldKey.TITLE))
        assertEquals("SampleStudio", tag.getFirst(FieldKey.ARTIST))
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.absolutePath))
        assertEquals("Airhorn set as Ringtone", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun infoOpensEffectInfoWithNameImageAndLinks() {
        backend(SoundEffect("Airhorn", "a.mp3", info = Info("https://video.example/v", image = "https://${server.host}/randommemes/i.png")))
        val (main, row) = mainWithRow()
        row.tap(R.id.info)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EffectInfo::class.java.name, intent.component!!.className)
        val info = Robolectric.buildActivity(EffectInfo::class.java, intent).setup().get()
        assertEquals("Airhorn", info.findViewById<TextView>(R.id.effectName)!!.text.toString())
        // The IMDb button is hidden because the effect has only a video link.
        assertEquals(View.GONE, info.findViewById<View>(R.id.info_imdb)!!.visibility)
        info.findViewById<View>(R.id.info_youtube)!!.performClick()
        assertEquals(Uri.parse("https://video.example/v"), shadowOf(info).nextStartedActivity.data)
        // The image is loaded from the clip server in the background.
        waitFor { info.findViewById<ImageView>(R.id.info_image)!!.drawable != null }

        // an image host that cannot be reached leaves the screen without its image
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from background threads are collected here; the previous handler is
        // restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            server.shutdown()
            // The second screen is built after the server is down, so its image request fails.
            Robolectric.buildActivity(EffectInfo::class.java, intent).setup()
            Thread.sleep(1000)
            idleMain()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // An unreachable image host must raise no uncaught exception.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun shareVideoFromServerSharesAndSaves() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        backend(SoundEffect("Airhorn", "b.mp3"))
        val (main, row) = mainWithRow()
        download(main, row)
        row.findViewById<View>(R.id.name)!!.performLongClick()
        row.tap(R.id.transcode)
        val share = Robolectric.buildActivity(ShareVideo::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Because the server has b.mp4, the share button is enabled without transcoding and the
        // transcode button stays hidden.
        waitFor { share.findViewById<Button>(R.id.shareVideo)!!.isEnabled }
        assertEquals(View.GONE, share.findViewById<View>(R.id.transcode)!!.visibility)

        share.findViewById<View>(R.id.shareVideo)!!.performClick()
        var sent: Intent? = null
        waitFor { sent = chooserTarget(share); sent != null }
        assertEquals("video/mp4", sent!!.type)
        val uri = sent!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared content equals the video bytes the server serves.
        assertEquals(video.toList(), share.contentResolver.openInputStream(uri)!!.readBytes().toList())

        share.findViewById<View>(R.id.saveVideo)!!.performClick()
        val downloads = shadowOf(share.getSystemService(DownloadManager::class.java))
        // Save queues one DownloadManager request for the server's video URL.
        assertEquals(1, downloads.requestCount)
        assertEquals("https://${server.host}/randommemes/b.mp4", shadowOf(downloads.getRequest(0)).uri.toString())

        // a download that fails is reported, leaves no file and shares nothing
        val cached = File(main.externalCacheDir, "Airhorn.mp4").apply { delete() }
        server.shutdown()
        share.findViewById<View>(R.id.shareVideo)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == share.getString(R.string.toast_error_video_download) }
        // The failed download leaves no partial file behind and starts no chooser.
        assertFalse(cached.exists())
        assertNull(chooserTarget(share))
    }

    @Test
    fun shareVideoWithoutServerVideoTranscodes() {
        backend(SoundEffect("Airhorn", "a.mp3"))
        val (main, row) = mainWithRow()
        download(main, row)
        row.findViewById<View>(R.id.name)!!.performLongClick()
        row.tap(R.id.transcode)
        val share = Robolectric.buildActivity(ShareVideo::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The pause lets the check for a server video finish; a.mp3 has none, so transcoding is
        // offered and sharing stays disabled.
        Thread.sleep(500); idleMain()
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.transcode)!!.visibility)
        assertFalse(share.findViewById<Button>(R.id.shareVideo)!!.isEnabled)
        share.findViewById<View>(R.id.transcode)!!.performClick()
        // Transcoding first downloads the 64-byte base video into the cache.
        waitFor { File(main.externalCacheDir, "basevid.mp4").length() == 64L }
        // Robolectric's MediaExtractor finds no tracks in these files, so Transcoder completes at once
        // ("transcoding is not necessary") without writing the video; the screen then plays the
        // cache file, and its end shows the interstitial, whose closing enables share and save.
        val view = shadowOf(share.findViewById<VideoView>(R.id.videoView)!!)
        waitFor { view.videoURIString != null }
        assertEquals(File(main.externalCacheDir, "Airhorn.mp4").path, view.videoURIString)
        // The test fires the completion listener itself, which stands for the end of playback.
        view.onCompletionListener.onCompletion(null)
        idleMain()
        assertTrue(share.findViewById<Button>(R.id.shareVideo)!!.isEnabled)
    }

    @Test
    fun permissionScreenShowsStateAndAsks() {
        val screen = Robolectric.buildActivity(PermissionRequest::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.status)!!
        // Before any request the screen shows the not-granted text.
        assertEquals(screen.getString(R.string.permission_not_granted), status.text.toString())
        screen.findViewById<View>(R.id.grant)!!.performClick()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        // The screen gets the grant through its own result callback, which updates the text and
        // disables the grant button.
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(screen.getString(R.string.permission_granted), status.text.toString())
        assertFalse(screen.findViewById<View>(R.id.grant)!!.isEnabled)
    }
}
