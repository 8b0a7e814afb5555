/*
 * Drives the extra screens under Robolectric: the launch pad, the bubble wrap game, the horn and
 * the other-apps screen and sheet. Sounds are put into the database, and their clip URLs are
 * registered with the shadow media player so playback needs no network. What played is checked
 * through SoundBoard.lastPlayed and the shadow player's state and volume. Sheets are reached
 * through showcaseAt, which navigates inside ShowcaseActivity and returns its nav host, so shown
 * can pick out the displayed fragment.
 */
package dev.into.soundboard.main.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.BubbleWrapAdapter
import dev.into.soundboard.main.idleMain
import dev.into.soundboard.main.model.Bubble
import dev.into.soundboard.main.resetBackend
import dev.into.soundboard.main.ui.fragments.OtherAppsFragment
import dev.into.soundboard.main.ui.fragments.PlayHorn
import dev.into.soundboard.main.ui.selection.SoundSelection
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SoundBoard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ExtrasTest {
    /**
     * A getter, so each read returns the current test's application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetBackend(mapOf("main_server" to "clips.test"))
        // Resets it so a value left over from an earlier test cannot satisfy a lastPlayed check.
        SoundBoard.lastPlayed = "undefined"
    }

    /** Puts a sound into effects/[dir] and lets the media player know its clip. */
    private fun addSound(id: String, dir: String = "randommemes") {
        FirebaseDatabase.getInstance().reference.child("effects/$dir").push()
            .setValue(mapOf("id" to id, "url" to "$id.mp3"))
        knownClip("https://clips.test/$dir/$id.mp3")
    }

    private fun knownClip(source: String) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(1000, 0))

    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0)
        // A RecyclerView creates no child rows until it is measured and laid out.
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.name).text.toString() }

    /**
     * Sends a single touch at 0,0 with zero times; only the action matters to the tests.
     */
    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    private fun showcaseAt(destination: Int): NavHostFragment {
        val showcase = Robolectric.buildActivity(ShowcaseActivity::class.java).setup().get()
        idleMain()
        // Navigates to the destination inside ShowcaseActivity's own nav host.
        showcase.findNavController(R.id.nav_host_fragment).navigate(destination)
        idleMain()
        return showcase.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    }

    private inline fun <reified F : Fragment> NavHostFragment.shown(): F =
        childFragmentManager.fragments.filterIsInstance<F>().single()

    @Test
    fun launchPadPadKeepsAndPlaysTheChosenSound() {
        addSound("Bonk")
        addSound("Airhorn")
        val pad = Robolectric.buildActivity(LaunchPad::class.java).setup().get()
        idleMain()
        val grid = pad.findViewById<RecyclerView>(R.id.launchPadRV)!!
        // Twelve pads, each labelled with the add text while empty.
        assertEquals(List(12) { pad.getString(R.string.add) }, names(grid))
        assertEquals(View.VISIBLE, pad.findViewById<View>(R.id.adView)!!.visibility)

        // Tapping the empty fifth pad asks SelectionActivity for a result.
        rows(grid)[4].findViewById<View>(R.id.name).performClick()
        val asked = shadowOf(pad).nextStartedActivityForResult
        assertEquals(LAUNCHPAD_SELECT, asked.requestCode)
        // The activity is built from the requested intent, so it gets the index extra for pad 4.
        val selection = Robolectric.buildActivity(SelectionActivity::class.java, asked.intent).setup().get()
        idleMain()
        val list = selection.findViewById<RecyclerView>(R.id.selectList)!!
        assertEquals(listOf("Bonk", "Airhorn"), names(list))
        // Choosing Airhorn stores it for that pad and closes the selection.
        rows(list)[1].findViewById<View>(R.id.name).performClick()
        assertTrue(selection.isFinishing)

        // The result is delivered by hand; the pad then reads its stored choice back.
        shadowOf(pad).receiveResult(asked.intent, Activity.RESULT_OK, null)
        idleMain()
        assertEquals("Airhorn", names(grid)[4])
        rows(grid)[4].findViewById<View>(R.id.name).performClick()
        assertEquals("Airhorn", SoundBoard.lastPlayed)

        // A long press on a filled pad chooses again for that pad.
        rows(grid)[4].findViewById<View>(R.id.name).performLongClick()
        val again = shadowOf(pad).nextStartedActivityForResult
        assertEquals(4, again.intent.getIntExtra("index", -1))

        // a pad whose sound cannot be reached plays nothing
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://clips.test/randommemes/Bonk.mp3"), IOException())
        val reselection = Robolectric.buildActivity(SelectionActivity::class.java, again.intent).setup().get()
        idleMain()
        rows(reselection.findViewById(R.id.selectList))[0].findViewById<View>(R.id.name).performClick()
        shadowOf(pad).receiveResult(again.intent, Activity.RESULT_OK, null)
        idleMain()
        assertEquals("Bonk", names(grid)[4])
        rows(grid)[4].findViewById<View>(R.id.name).performClick()
        assertNotEquals("Bonk", SoundBoard.lastPlayed)
    }

    @Test
    fun bubbleWrapPopsEachBubbleOnce() {
        listOf("A", "B", "C").forEach { addSound(it) }
        val game = Robolectric.buildActivity(BubbleWrapGame::class.java).setup().get()
        idleMain()
        val board = game.findViewById<RecyclerView>(R.id.bubbles_rv)!!
        // One bubble for each of the three sounds.
        val button = rows(board).also { assertEquals(3, it.size) }[0].findViewById<ImageButton>(R.id.bubble_button)
        val bubble = (board.adapter as BubbleWrapAdapter).bubbles[0] as Bubble

        button.performClick()
        idleMain()
        val popped = bubble.poppedState
        // The popped drawable must differ from the un-popped one and be the one the button now
        // shows.
        assertNotEquals(R.mipmap.un_popped, popped)
        assertEquals(popped, shadowOf(button.drawable).createdFromResId)
        assertEquals(bubble.soundEffect.id, SoundBoard.lastPlayed)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(SoundBoard.player()).state)
        assertTrue(shadowOf(game.getSystemService(Vibrator::class.java)).isVibrating)

        // A second tap on the same bubble leaves its state and the last played sound unchanged.
        button.performClick()
        assertEquals(popped, bubble.poppedState)
        assertEquals(bubble.soundEffect.id, SoundBoard.lastPlayed)
    }

    @Test
    fun playHornPicksADownloadedSoundAndSoundsItWhileHeld() {
        addSound("Quiet")
        addSound("Horn")
        // Only Horn has a local file, so only Horn is offered in the selection sheet.
        val clip = File(app.cacheDir, "Horn.mp3").apply { writeBytes(ByteArray(8)) }
        LocalData(app).write("Horn", clip.path)
        knownClip(clip.path)
        val host = showcaseAt(R.id.playHorn)
        val button = host.shown<PlayHorn>().requireView().findViewById<View>(R.id.play)

        // a sheet closed before its sounds arrive is left alone
        touch(button, MotionEvent.ACTION_UP)
        // An up touch alone, then closing the sheet it led to, must leave the screen usable for
        // the steps below.
        host.childFragmentManager.executePendingTransactions()
        host.navController.popBackStack()
        host.childFragmentManager.executePendingTransactions()
        idleMain()

        // A full press opens SoundSelection listing only downloaded sounds.
        touch(button, MotionEvent.ACTION_DOWN)
        touch(button, MotionEvent.ACTION_UP)
        idleMain()
        val list = host.shown<SoundSelection>().requireView().findViewById<RecyclerView>(R.id.selectList)
        assertEquals(listOf("Horn"), names(list))
        rows(list)[0].findViewById<View>(R.id.name).performClick()
        idleMain()
        assertEquals("Horn", SoundBoard.lastPlayed)
        val player = shadowOf(SoundBoard.player())
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // After the pick, the horn plays at zero volume until the button is held.
        assertEquals(0f, player.leftVolume)

        touch(button, MotionEvent.ACTION_DOWN)
        idleMain()
        // Holding raises the volume to full and restarts the clip from position 0.
        assertEquals(1f, player.leftVolume)
        assertEquals(0, player.currentPositionRaw)
        touch(button, MotionEvent.ACTION_UP)
        // Releasing mutes the clip without stopping it.
        assertEquals(0f, player.leftVolume)

        // Leaving stops the horn; coming back sounds the same pick again.
        host.navController.popBackStack()
        idleMain()
        host.navController.navigate(R.id.playHorn)
        idleMain()
        // A new PlayHorn instance sounds the earlier pick when held.
        touch(host.shown<PlayHorn>().requireView().findViewById(R.id.play), MotionEvent.ACTION_DOWN)
        idleMain()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(SoundBoard.player()).state)
        assertEquals(1f, shadowOf(SoundBoard.player()).leftVolume)
    }

    @Test
    fun otherAppsScreenOpensTheStorePageOrTheInstalledApp() {
        val screen = Robolectric.buildActivity(OtherApps::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.applistRV)!!
        // The list is every app except this one; removing the name drops only its first match.
        assertEquals(OtherApps.apps.map { it.second } - "Random Memes Soundboard", names(list))

        rows(list)[0].findViewById<View>(R.id.name).performClick()
        val store = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // An app that is not installed opens its store page.
        assertEquals("http://play.google.com/store/apps/details?id=dev.into.soundboard.archer", store.dataString)

        val installed = "dev.into.soundboard.dtw"
        val main = ComponentName(installed, "$installed.Main")
        // The second row's app is installed with a launcher activity, so tapping it opens that app
        // instead of the store.
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = installed
                applicationInfo = ApplicationInfo().apply { packageName = installed }
            })
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        rows(list)[1].findViewById<View>(R.id.name).performClick()
        assertEquals(installed, shadowOf(screen).nextStartedActivity.component?.packageName)
    }

    @Test
    fun otherAppsSheetPlaysASampleAndStopsOnTheSecondTap() {
        addSound("Phrasing", dir = "archer")
        val list = showcaseAt(R.id.otherApps).shown<OtherAppsFragment>().requireView()
            .findViewById<RecyclerView>(R.id.applistRV)
        // The sheet shows eight apps.
        assertEquals(8, names(list).size)
        val sample = rows(list)[0].findViewById<TextView>(R.id.sample)

        // The first tap plays the sample and changes the label to stop; the second tap changes it
        // back.
        sample.performClick()
        idleMain()
        assertEquals(app.getString(R.string.stop_playing), sample.text.toString())
        sample.performClick()
        idleMain()
        assertEquals(app.getString(R.string.play_sample), sample.text.toString())

        // an app without sounds, and one whose clip cannot be set, keep their sample ready
        FirebaseDatabase.getInstance().reference.child("effects/dtw").push()
            .setValue(mapOf("id" to "Bozuk", "url" to "Bozuk.mp3"))
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://clips.test/dtw/Bozuk.mp3"), IOException())
        // Row 2's app has no sounds and row 1's only clip throws, so both must stay clickable and
        // keep the play label.
        for (row in listOf(2, 1)) {
            val other = rows(list)[row].findViewById<TextView>(R.id.sample)
            other.performClick()
            idleMain()
            assertTrue(other.isClickable)
            assertEquals(app.getString(R.string.play_sample), other.text.toString())
        }
    }
}
