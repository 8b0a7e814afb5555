/*
 * Tests FileStitch and FileBatchDownload by driving MainActivity. Each test serves clip bytes from
 * a local ClipServer and seeds effects A, B and C in the database. It then taps through the UI
 * until MainActivity asks for a service. runStartedService builds that service by hand and polls
 * until its companion flag clears. The tests then check saved files, merged entries, the single
 * file notification and the state the screen is left in.
 */
package dev.into.soundboard.main.services

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import dev.into.soundboard.main.ClipServer
import dev.into.soundboard.main.FILE_OPERATION_NTF_CH
import dev.into.soundboard.main.R
import dev.into.soundboard.main.idleMain
import dev.into.soundboard.main.resetBackend
import dev.into.soundboard.main.ui.MainActivity
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SoundBoard
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FileServicesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only A and C have bytes, so any request for B gets a 404 from the server.
     */
    private val bytes = mapOf("A" to byteArrayOf(1, 2, 3), "C" to byteArrayOf(7, 8))
    private lateinit var clips: ClipServer

    @Before
    fun setUp() {
        // Paths follow "/randommemes/<id>.mp3", for example "/randommemes/C.mp3" serves the bytes
        // 7 and 8.
        clips = ClipServer(bytes.map { (id, b) -> "/randommemes/$id.mp3" to ("audio/mpeg" to b) }.toMap())
        // Every fallback points at the same host, so B fails on all of them.
        resetBackend(mapOf("main_server" to clips.host, "fallback_server_1" to clips.host,
                "fallback_server_2" to clips.host, "fallback_server_3" to clips.host))
        // The stored url is only the file name, for example "A.mp3".
        for (id in listOf("A", "B", "C"))
            FirebaseDatabase.getInstance().reference.child("effects/randommemes").push()
                    .setValue(mapOf("id" to id, "url" to "$id.mp3"))
        // Companion state outlives a test, so it is reset here.
        SoundBoard.selectedEffects.clear()
        MainActivity.mergeModeEnabled = false
    }

    @After
    fun tearDown() = clips.shutdown()

    /**
     * Passes the "load" extra to MainActivity; null leaves it without a value.
     */
    private fun start(load: String? = null): ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java,
                    Intent(app, MainActivity::class.java).putExtra("load", load)).setup().also { idleMain() }

    /** The shown rows by name: the name view and whether the downloaded badge shows. */
    private fun rows(main: MainActivity): Map<String, Pair<TextView, Boolean>> {
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)!!
        // measure(0, 0) is an unspecified measure; the tall layout lets every row be laid out.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .filter { it.findViewById<TextView>(R.id.name) != null }.associate {
                    val name = it.findViewById<TextView>(R.id.name)
                    name.text.toString() to (name to (it.findViewById<View>(R.id.downloaded).visibility == View.VISIBLE))
                }
    }

    /**
     * Marks sounds as downloaded without the service by writing their bytes to the external cache
     * and recording the path under the id.
     */
    private fun downloaded(vararg ids: String) = ids.forEach { id ->
        val file = File(app.externalCacheDir, "$id.mp3").apply { writeBytes(bytes.getValue(id)) }
        LocalData(app).write(id, file.absolutePath)
    }

    /** Starts the service MainActivity asked for and runs it until [done]. */
    private fun runStartedService(done: () -> Boolean): Service {
        // Robolectric only records the start, so the service does not run until it is built here.
        val intent = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        val service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
        // Polls for up to 20 seconds, sleeping so background file work can progress and idling the
        // main looper so the main-thread parts continue; on timeout the assertion fails.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
            idleMain()
        }
        return service
    }

    private fun merge(main: MainActivity, vararg names: String): Service {
        // Turns merge mode on; the rows are then tapped in the given order, and the FAB starts
        // FileStitch.
        shadowOf(main).clickMenuItem(R.id.action_merge_audio)
        names.forEach { rows(main).getValue(it).first.performClick() }
        main.findViewById<View>(R.id.randomFab)!!.performClick()
        return runStartedService { !FileStitch.onGoingMerge }
    }

    private fun drawer(main: MainActivity, item: Int) =
            main.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(item, 0)

    private fun fileNotification(): Notification =
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                    .single { it.channelId == FILE_OPERATION_NTF_CH }

    @Test
    fun mergeJoinsTheTappedSoundsInOrderIntoAMergedSoundThatPlaysAndShares() {
        downloaded("A", "C")
        val main = start("downloaded").get()
        // The tap order decides both the content and the name: C's bytes 7 and 8 come before A's
        // bytes 1, 2 and 3.
        val service = merge(main, "C", "A")

        val merged = LocalData(app).listOfMergedFiles.single()
        assertEquals("C...A...", merged.name)
        assertArrayEquals(byteArrayOf(7, 8, 1, 2, 3), merged.toFile(app).readBytes())
        assertEquals(app.getString(R.string.merged), fileNotification().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(MainActivity.selectedForMerging.isEmpty())
        assertFalse(MainActivity.mergeModeEnabled)
        assertTrue(main.findViewById<View>(R.id.randomFab)!!.isEnabled)

        // Registers the merged sound's uri with the shadow player so play can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(merged.soundUri(app)), ShadowMediaPlayer.MediaInfo(1000, 0))
        merged.play(main)
        idleMain()
        assertTrue(SoundBoard.player.isPlaying)
        merged.share(main)
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared file is named after the merged effect, so "C...A..." gives "C...A....mp3".
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("C...A....mp3"))
    }

    @Test
    fun downloadQueuesTheShownListAndDownloadsEverySoundItCan() {
        val main = start().get()
        drawer(main, R.id.nav_download)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        val service = runStartedService { !FileBatchDownload.onGoingBatchDownload }

        // B is on no server: it fails alone.
        assertTrue(FileBatchDownload.listOfFiles.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        // A and C are downloaded and B fails, so the text reads downloaded/done as "2/3".
        assertEquals("2/3", fileNotification().extras.getString(Notification.EXTRA_TEXT))
        drawer(main, R.id.nav_offline)
        // Advances the main looper 2 seconds to run delayed work after switching to the offline
        // list.
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(2))
        idleMain()
        assertEquals(setOf("A", "C"), rows(main).filterValues { it.second }.keys)
        assertArrayEquals(bytes["C"], File(app.externalCacheDir, "C.mp3").readBytes())
    }

    @Test
    fun aMergeEndingWhileTheScreenIsAwayLeavesItReadyAndAnotherMergeReplacesTheFile() {
        downloaded("A", "C")
        val controller = start("downloaded")
        val main = controller.get()
        shadowOf(main).clickMenuItem(R.id.action_merge_audio)
        listOf("C", "A").forEach { rows(main).getValue(it).first.performClick() }
        main.findViewById<View>(R.id.randomFab)!!.performClick()
        // The screen is stopped before the service runs, so the merge ends while the screen is
        // away.
        controller.pause().stop()
        runStartedService { !FileStitch.onGoingMerge }
        controller.restart().resume()
        assertTrue(main.findViewById<View>(R.id.randomFab)!!.isEnabled)
        assertFalse(MainActivity.mergeModeEnabled)

        // A second merge with the same taps still leaves one merged entry whose file holds the new
        // bytes.
        merge(main, "C", "A")
        val merged = LocalData(app).listOfMergedFiles.single()
        assertArrayEquals(byteArrayOf(7, 8, 1, 2, 3), merged.toFile(app).readBytes())
    }

    @Test
    fun aSelectedSoundWhoseFileIsGoneEndsTheMergeWithNothingSaved() {
        downloaded("A", "C")
        val main = start("downloaded").get()
        // C's file is deleted after the list is shown, so the merge fails while opening it.
        File(app.externalCacheDir, "C.mp3").delete()
        val service = merge(main, "A", "C")

        assertTrue(LocalData(app).listOfMergedFiles.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(MainActivity.selectedForMerging.isEmpty())
        assertFalse(MainActivity.mergeModeEnabled)
        // The failed merge is expected to leave no notification at all.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
