/*
 * Robolectric tests for MainActivity, reached the way a user reaches it with the old UI: through
 * LandingActivity with selected_new_ui false. Tests seed effects, tags, announcements and sessions
 * in the database. They then read names from laid-out RecyclerViews and the toolbar subtitle.
 * Downloads run on their own threads, so await alternates real sleeps with main-looper time until
 * a condition holds. serve starts a ClipServer for the single clip and points remote config at it,
 * and ShadowMediaPlayer is given media info for cached files so playback can finish. SoundBoard's
 * static flags are reset in setUp and tearDown so one test's playback state does not carry into
 * the next.
 */
package dev.into.soundboard.main.ui

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import dev.into.soundboard.main.ClipServer
import dev.into.soundboard.main.R
import dev.into.soundboard.main.SettingsActivity
import dev.into.soundboard.main.idleMain
import dev.into.soundboard.main.model.Announcement
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.resetBackend
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SoundBoard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Getters rather than stored values, so each use reads the current application and database
     * instance.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance().reference
    /**
     * The 2048 bytes the server returns for a.mp3; downloaded files are compared against them byte
     * for byte.
     */
    private val clip = ByteArray(2048) { it.toByte() }
    /**
     * Set only by serve; tearDown shuts it down when a test started one.
     */
    private var server: ClipServer? = null

    @Before
    fun setUp() {
        // Process-wide state that a test's activity, never stopped, leaves behind.
        SoundBoard.livePlayEnabled = false
        SoundBoard.lastPlayed = "undefined"
        resetBackend()
        // start asserts that LandingActivity opens MainActivity, which holds only with this
        // preference false.
        prefs().putBoolean("selected_new_ui", false).commit()
    }

    @After
    fun tearDown() {
        SoundBoard.livePlayEnabled = false
        server?.shutdown()
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app).edit()

    /** Serves a.mp3 and sets the remote config that [config] gives for the server's host. */
    private fun serve(config: (String) -> Map<String, String> = { mapOf("main_server" to it) }) {
        // The clip is served at /randommemes/a.mp3, the path that effects with the default url
        // a.mp3 download from.
        server = ClipServer(mapOf("/randommemes/a.mp3" to ("audio/mpeg" to clip)))
        resetBackend(config(server!!.host))
        // ShadowMediaPlayer needs media info for a data source before it can prepare it. A 1000 ms
        // duration with no preparation delay lets playback complete after one second of looper
        // time. Only Alpha.mp3 is registered here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(app.externalCacheDir, "Alpha.mp3").path),
            ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    /**
     * Pushes a SoundEffect under effects/randommemes; push keys keep the insertion order in the
     * database, not in the shown list.
     */
    private fun effect(id: String, url: String = "a.mp3", tags: List<String> = listOf()) =
        db.child("effects/randommemes").push().setValue(SoundEffect(id, url, tags = tags))

    /** Starts the app as a user does: LandingActivity, which opens MainActivity with the new UI off. */
    private fun start(): MainActivity {
        // Idling after each build lets the routing and MainActivity's initial loads finish before
        // the caller reads rows.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        idleMain()
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idleMain()
        return main
    }

    private fun list(main: MainActivity, id: Int = R.id.recyclerView): RecyclerView =
        main.findViewById<RecyclerView>(id)!!.apply {
            // Exact width 1080 with an unspecified height, then a 5000-pixel-tall layout, so the
            // adapter binds rows for the short lists these tests use.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
            layout(0, 0, 1080, 5000)
        }

    private fun rows(main: MainActivity, id: Int = R.id.recyclerView, view: Int = R.id.name): List<String> {
        val list = list(main, id)
        // Rows without the requested view are skipped rather than failing, so mixed lists yield
        // only the rows of one kind.
        return (0 until list.childCount).mapNotNull {
            list.getChildAt(it).findViewById<TextView>(view)?.text?.toString()
        }
    }

    /** The [click] view of the row of [list] whose [text] view shows [name]. */
    private fun row(main: MainActivity, name: String, id: Int = R.id.recyclerView, text: Int = R.id.name,
                    click: Int = text): View {
        val list = list(main, id)
        // first throws when no bound row shows name, which fails the test at the lookup.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(text)?.text?.toString() == name }.findViewById(click)
    }

    private fun subtitle(main: MainActivity) = main.findViewById<Toolbar>(R.id.toolbar)!!.subtitle.toString()

    private fun drawer(main: MainActivity, item: Int) {
        // performIdentifierAction runs the item's action as a tap would; the second of looper time
        // lets the list switch and its delayed posts finish.
        main.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(item, 0)
        later(1000)
    }

    /**
     * idleFor advances the paused main looper's clock by ms and runs every task due in that
     * window.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds, while downloads run on their own threads. */
    private fun await(main: MainActivity, done: () -> Boolean) {
        // Ten seconds of wall-clock time at most. Each pass sleeps 10 ms of real time for the
        // download threads, runs 10 ms of looper time, and lays the list out again so rows rebind
        // with their new state.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            later(10)
            list(main)
        }
    }

    /**
     * The value arrives through a listener run when the main looper idles; v stays null when the
     * path holds nothing.
     */
    private fun value(path: String): Any? {
        var v: Any? = null
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) { v = snap.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idleMain()
        return v
    }

    /**
     * Finds the push key of the effect whose id is name and reads its stats/played count. The
     * count is null while no play has been recorded, and the cast fails if no effects exist.
     */
    private fun plays(name: String) = (value("effects/randommemes") as Map<*, *>).entries
        .first { (it.value as Map<*, *>)["id"] == name }.key.let { value("effects/randommemes/$it/stats/played") }

    @Test
    fun soundListAndDrawerListsGoThroughTheLoadedHandler() {
        effect("Bravo")
        effect("Alpha")
        // The [Request] prefix is not shown: the row reads Charlie, and only this effect counts
        // toward Requested.
        effect("[Request]Charlie")
        val main = start()
        // Rows are ordered by name whatever the push order, Bravo having been pushed first.
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), rows(main))
        assertEquals("All sounds (3)", subtitle(main))

        drawer(main, R.id.nav_requested)
        assertEquals(listOf("Charlie"), rows(main))
        assertEquals("Requested (1)", subtitle(main))

        drawer(main, R.id.nav_starred)
        assertEquals(emptyList<String>(), rows(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyViewMessage)!!.visibility)
        assertEquals(app.getString(R.string.empty_view_starred),
            main.findViewById<TextView>(R.id.emptyViewMessage)!!.text.toString())
    }

    @Test
    fun soundsLoadWhenTheRemoteConfigFetchFails() {
        effect("Alpha")
        // Pointing the firebase.remoteconfig property at a file that does not exist makes the
        // config fetch fail, and the sound list must still load.
        System.setProperty("firebase.remoteconfig", File(app.cacheDir, "missing.json").path)
        assertEquals(listOf("Alpha"), rows(start()))
    }

    @Test
    fun searchFiltersTheLoadedListByName() {
        effect("Bravo")
        effect("Alpha")
        val main = start()
        val search = main.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.search).actionView as SearchView
        // setQuery with submit false filters as the user types, without a submit.
        search.setQuery("alp", false)
        assertEquals(listOf("Alpha"), rows(main))
        search.setQuery("", false)
        idleMain()
        assertEquals(listOf("Alpha", "Bravo"), rows(main))
    }

    @Test
    fun tappedTagListsTheSoundsThatCarryIt() {
        db.child("tags/randommemes").push().setValue("dogs")
        db.child("tags/randommemes").push().setValue("cats")
        effect("Alpha", tags = listOf("cats"))
        effect("Bravo", tags = listOf("dogs"))
        val main = start()
        // Tags show as cats then dogs, although dogs was pushed first.
        assertEquals(listOf("cats", "dogs"), rows(main, R.id.tagsContainer, R.id.tag))
        // The tap goes to the tag row's cardView, not its text, and half a second of looper time
        // lets the filtered list appear.
        row(main, "cats", R.id.tagsContainer, R.id.tag, R.id.cardView).performClick()
        later(500)
        assertEquals(listOf("Alpha"), rows(main))

        // The tagged drawer item lists tags in the main list; tapping one lists the sounds that
        // carry it.
        drawer(main, R.id.nav_tagged)
        assertEquals("Tags", subtitle(main))
        row(main, "dogs").performClick()
        later(500)
        assertEquals(listOf("Bravo"), rows(main))
    }

    @Test
    fun tappedSoundIsDownloadedPlayedWithProgressAndCounted() {
        serve()
        effect("Alpha")
        val main = start()
        row(main, "Alpha").performClick()
        // The played stat reaches 1 only after the download finished and playback started, so it
        // serves as the end of the whole path.
        await(main) { plays("Alpha") == 1L }
        val file = File(app.externalCacheDir, "Alpha.mp3")
        assertTrue(file.readBytes().contentEquals(clip))
        assertEquals(DataSource.toDataSource(file.path), shadowOf(SoundBoard.player).dataSource)
        // The row's left view is checked while the clip is still within its one-second duration.
        assertEquals(View.VISIBLE, row(main, "Alpha", click = R.id.left).visibility)
        assertEquals("Alpha", value("lastplay/randommemes/playing"))
        // One second of looper time covers the 1000 ms duration registered in serve, so the player
        // reaches PLAYBACK_COMPLETED.
        later(1000)
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(SoundBoard.player).state)
        // Besides the effect's own count, a board-wide played counter under stats/played is
        // incremented.
        assertEquals(1L, value("stats/played/randommemes"))
    }

    @Test
    fun downloadFallsBackToOtherServersAndReportsAClipItCannotGet() {
        // The main server cannot be reached, so the clip must come from a fallback server, which
        // all three entries name.
        serve { mapOf("main_server" to "localhost:1", "fallback_server_1" to it, "fallback_server_2" to it,
            "fallback_server_3" to it) }
        effect("Alpha")
        // An absolute url on a host that does not answer: the download fails, the error toast
        // shows, and the played count stays 0.
        effect("Gone", "https://127.0.0.1:1/gone.mp3")
        val main = start()
        row(main, "Alpha").performClick()
        await(main) { plays("Alpha") == 1L }
        assertTrue(File(app.externalCacheDir, "Alpha.mp3").exists())

        row(main, "Gone").performClick()
        await(main) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_error_downloading) }
        assertEquals(0L, plays("Gone"))
    }

    @Test
    fun allListCarriesAnnouncementsAndMostPlayedAndRecentlyAddedFilterIt() {
        db.child("announcements/all").push().setValue(Announcement("News", "Hello"))
        // Seeded counts of 5 and 9 make Most played order Bravo before Alpha, the reverse of the
        // name order of All sounds.
        db.child("effects/randommemes").push().setValue(SoundEffect("Alpha", "a.mp3", stats = SoundEffect.Stats(5)))
        db.child("effects/randommemes").push().setValue(SoundEffect("Bravo", "b.mp3", stats = SoundEffect.Stats(9)))
        val main = start()
        // Announcement rows show their title in R.id.title, so they are read separately from the
        // sound names.
        assertEquals(listOf("News"), rows(main, view = R.id.title))
        assertEquals(listOf("Alpha", "Bravo"), rows(main))
        assertEquals("All sounds (2)", subtitle(main))

        drawer(main, R.id.nav_hot)
        assertEquals(listOf("Bravo", "Alpha"), rows(main))
        assertEquals("Most played (2)", subtitle(main))
        // new plays pushed from another thread reorder the list, which also holds its stats row
        val hot = main.list.filterIsInstance<SoundEffect.Live>()
        // The call runs on a separate thread and is joined before idling, so the reordered list
        // reaches the views only through the main looper.
        Thread { main.soundListAdapter.pushDifferences(hot.reversed()) }.apply { start(); join() }
        idleMain()
        assertEquals(listOf("Alpha", "Bravo"), rows(main))

        effect("Charlie")
        // Recently added lists Charlie alone, though Alpha and Bravo were pushed too, before the
        // activity started.
        drawer(main, R.id.nav_recently_added)
        assertEquals(listOf("Charlie"), rows(main))
    }

    @Test
    fun floatingButtonPlaysARandomSoundOrKeepsPlayingWhenContinuous() {
        serve()
        val sounds = listOf("Alpha", "Bravo", "Charlie")
        for (id in sounds) {
            effect(id)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(app.externalCacheDir, "$id.mp3").path),
                ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        // Total plays over the three effects; an effect not played yet has a null count, which
        // counts as 0.
        fun played() = sounds.sumOf { plays(it) as Long? ?: 0L }
        val main = start()
        // The all list ends in the stats row, which plays nothing; every press still plays a sound.
        assertEquals("stats", main.list.last())
        val fab = main.findViewById<View>(R.id.randomFab)!!
        // Twelve presses, each awaiting exactly one more play and then a second of looper time for
        // playback to end. A press that played nothing would stall its await until the timeout
        // fails.
        for (press in 1L..12L) {
            fab.performClick()
            await(main) { played() == press }
            later(1000)
        }

        // With continuous play on, one press starts a run shown by mergingProgress that keeps
        // playing. Two more plays raise the total from 12 to 14, and a second press stops the run
        // and hides the progress.
        prefs().putBoolean("play_random_or_cont", true).commit()
        fab.performClick()
        val progress = main.findViewById<View>(R.id.mergingProgress)!!
        assertEquals(View.VISIBLE, progress.visibility)
        await(main) { played() == 14L }
        fab.performClick()
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun livePlayPlaysWhatAnotherSessionRecords() {
        serve()
        effect("Alpha")
        // A second session under sessions/randommemes is what makes the live-play menu item
        // visible.
        db.child("sessions/randommemes/other").setValue(1L)
        val main = start()
        assertTrue(main.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_live_play).isVisible)

        // A fresh lastplay entry from session other names Alpha; after the dialog is accepted,
        // this device downloads and plays it.
        db.child("lastplay/randommemes").setValue(mapOf("playing" to "Alpha",
            "time" to System.currentTimeMillis(), "session" to "other"))
        shadowOf(main).clickMenuItem(R.id.action_live_play)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await(main) { plays("Alpha") == 1L }
        // Three seconds of looper time let the live-play list settle before its subtitle is read.
        later(3000)
        assertEquals("Live play (1)", subtitle(main))
    }

    @Test
    fun losingTheConnectionShowsTheDownloadedSoundsUntilItReturns() {
        effect("Alpha")
        effect("Bravo")
        // Alpha's file sits in the cache and is recorded in LocalData, so it counts as downloaded;
        // Bravo has no file.
        val kept = File(app.externalCacheDir, "Alpha.mp3").apply { writeBytes(clip) }
        LocalData.with(app).write("Alpha", kept.path)
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // The system's sticky connectivity state, which a receiver hears when it registers.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val main = start()
        assertEquals(listOf("Alpha", "Bravo"), rows(main))

        // Dropping the active network and broadcasting the change switches to Downloaded with only
        // Alpha; restoring the saved network info brings All sounds back.
        network.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleMain()
        assertEquals(listOf("Alpha"), rows(main))
        assertEquals("Downloaded (1)", subtitle(main))

        network.setActiveNetworkInfo(online)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleMain()
        assertEquals(listOf("Alpha", "Bravo"), rows(main))
        assertEquals("All sounds (2)", subtitle(main))
    }

    @Test
    fun settingsEditEveryPreferenceTheAppReadsAndTakeEffect() {
        effect("Alpha")
        val main = start()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // SettingsActivity is built from the intent MainActivity started, so the menu item is
        // tested along with the screen.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val screen = settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        // assertNotNull takes the key as its message, so a failure names the preference that is
        // missing.
        listOf("columns", "show_tags_at_startup", "show_shared", "show_requested", "show_recently_added",
            "play_random_or_cont", "save_to_storage", "selected_new_ui", "share_apps", "startup_list")
            .forEach { assertNotNull(it, screen.findPreference(it)) }
        // Setting a ListPreference's value persists it, and performClick toggles the switch. A
        // fresh start must then show three columns, start on Starred and hide the shared item.
        screen.findPreference<ListPreference>("columns")!!.value = "3"
        screen.findPreference<ListPreference>("startup_list")!!.value = "STARRED"
        screen.findPreference<SwitchPreferenceCompat>("show_shared")!!.performClick()

        val again = start()
        assertEquals(3, again.layoutManager.spanCount)
        assertEquals("Starred (0)", subtitle(again))
        assertFalse(again.findViewById<NavigationView>(R.id.nav_view)!!.menu.findItem(R.id.nav_shared).isVisible)

        // The switch was off, so this click turns the new UI on. LandingActivity then routes to
        // ShowcaseActivity, whose settings item opens the same SettingsActivity.
        screen.findPreference<SwitchPreferenceCompat>("selected_new_ui")!!.performClick()
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        idleMain()
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(ShowcaseActivity::class.java.name, next.component?.className)
        val showcase = Robolectric.buildActivity(ShowcaseActivity::class.java, next).setup().get()
        shadowOf(showcase).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(showcase).nextStartedActivity.component?.className)
    }
}
