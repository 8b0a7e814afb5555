/*
 * Robolectric tests for ShowcaseActivity's bottom navigation: the featured, lists and misc tabs,
 * the tag list, sound lists, badges and live playback. setUp seeds three effects, and backend can
 * be called again with config pairs to reset and reseed. The helpers lay out the whole window at
 * 1080×1920 so the RecyclerView under the nav host binds its rows. They read each row as its
 * visible texts joined by spaces and click a child view of the row whose joined text matches
 * exactly. withClips serves the clips from a local ClipServer and registers them with
 * ShadowMediaPlayer, and playing polls SoundBoard until the expected sound plays.
 */
package dev.into.soundboard.main.ui

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.FirebaseDatabase
import dev.into.soundboard.main.ClipServer
import dev.into.soundboard.main.R
import dev.into.soundboard.main.idleMain
import dev.into.soundboard.main.model.Showcase
import dev.into.soundboard.main.resetBackend
import dev.into.soundboard.main.ui.fragments.featured.FeaturedViewModel
import dev.into.soundboard.main.ui.fragments.tags.TagListFragment
import dev.into.soundboard.main.util.SoundBoard
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ShowcaseActivityTest {

    /**
     * Resolved on every use so it follows the database that resetBackend installs.
     */
    private val db get() = FirebaseDatabase.getInstance().reference

    @Before
    fun setUp() = backend()

    /**
     * Resets the config to the given pairs only, then seeds Cat meow (tag cat), Dog bark (tag dog,
     * played 3) and Airhorn (no tag, played 1); the play counts fix the Most played order 3, 1, 0.
     */
    private fun backend(vararg config: Pair<String, String>) {
        resetBackend(mapOf(*config))
        effect("Cat meow", "cat")
        effect("Dog bark", "dog", played = 3)
        effect("Airhorn", played = 1)
    }

    /**
     * The url is the id plus ".mp3" with its space kept, which is why withClips serves the names
     * percent-encoded.
     */
    private fun effect(id: String, vararg tags: String, played: Int = 0) = db.child("effects/randommemes").push()
        .setValue(mapOf("id" to id, "url" to "$id.mp3", "tags" to tags.toList(), "stats" to mapOf("played" to played)))

    /**
     * idleMain after setup lets the database callbacks fill the first list before the test reads
     * it.
     */
    private fun start(intent: Intent = Intent()): ShowcaseActivity =
        Robolectric.buildActivity(ShowcaseActivity::class.java, intent).setup().get().also { idleMain() }

    /**
     * Exact measure specs on the decor view let nested views get real sizes, where measure(0, 0)
     * could leave rows unbound.
     */
    private fun ShowcaseActivity.list(): RecyclerView {
        val root = window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        // A depth-first search that returns the first RecyclerView below the nav host; the !!
        // fails the test when none exists.
        fun find(v: View): RecyclerView? = v as? RecyclerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(findViewById(R.id.nav_host_fragment))!!
    }

    /** The texts of the current list's rows, each row's visible texts joined. */
    private fun ShowcaseActivity.rows(): List<String> = list().let { l ->
        (0 until l.childCount).map { texts(l.getChildAt(it)).joinToString(" ") }
    }

    /**
     * Views that are not VISIBLE are skipped with all their children, and blank TextViews are
     * dropped, so hidden counters never reach the row text.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * first() throws when no row's joined text equals the text exactly, so the text must include
     * every visible number in the row.
     */
    private fun ShowcaseActivity.tap(text: String, id: Int) {
        val l = list()
        (0 until l.childCount).map { l.getChildAt(it) }
            .first { texts(it).joinToString(" ") == text }.findViewById<View>(id).performClick()
        idleMain()
    }

    private val ShowcaseActivity.destination get() = findNavController(R.id.nav_host_fragment).currentDestination!!.id

    /**
     * single() fails while a second fragment is still attached under the nav host.
     */
    private fun ShowcaseActivity.shown(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.single()

    private val ShowcaseActivity.navView get() = findViewById<BottomNavigationView>(R.id.nav_view)

    @Test
    fun featuredShowcaseOpensTheSoundListOfItsTag() {
        db.child("featured/randommemes").push().setValue(Showcase("Cats", "cat", "cat"))
        val showcase = start()
        // The featured tab is the start screen and lists one row per pushed showcase.
        assertEquals(listOf("Cats"), showcase.rows())
        // The LiveData is kept before leaving the screen so its observers can be checked
        // afterwards.
        val featured = ViewModelProviders.of(showcase.shown()).get(FeaturedViewModel::class.java).list

        showcase.tap("Cats", R.id.card)
        assertEquals(R.id.soundListFragment, showcase.destination)
        // Tapping the card opens the sound list of the showcase's tag, titled with the showcase
        // name.
        assertEquals("Cats", showcase.supportActionBar!!.title.toString())
        assertEquals(listOf("Cat meow"), showcase.rows())
        // the featured screen's list goes with its view
        assertFalse(featured.hasObservers())
    }

    @Test
    fun withoutFeaturedTheTabIsGoneAndListsShows() {
        // With has_featured off, the featured tab is removed and the lists tab becomes the start
        // destination.
        backend("has_featured" to "false")
        val showcase = start()
        assertNull(showcase.navView.menu.findItem(R.id.navigation_featured))
        assertEquals(R.id.navigation_lists, showcase.destination)
        assertEquals("All sounds", showcase.rows().first())
    }

    @Test
    fun listsCategoryOpensTheSoundsItsFilterPicks() {
        val showcase = start()
        showcase.navView.selectedItemId = R.id.navigation_lists
        idleMain()
        // The lists tab shows these nine categories in this fixed order.
        assertEquals(listOf("All sounds", "Starred", "Downloaded", "Shared", "Requested", "Most played",
            "Recently added", "Tags", "Live play"), showcase.rows())

        showcase.tap("All sounds", R.id.catCard)
        assertEquals("All sounds", showcase.supportActionBar!!.title.toString())
        // All sounds is sorted by name.
        assertEquals(listOf("Airhorn", "Cat meow", "Dog bark"), showcase.rows())
        // Starring Dog bark is what makes it the only entry of Starred below.
        showcase.tap("Dog bark", R.id.starred)
        showcase.onBackPressed()
        idleMain()
        showcase.tap("Starred", R.id.catCard)
        assertEquals(listOf("Dog bark"), showcase.rows())
        showcase.onBackPressed()
        idleMain()
        showcase.tap("Most played", R.id.catCard)
        // Most played is sorted by play count, and each row's text then carries the count and a
        // second number.
        assertEquals(listOf("Dog bark 3 0", "Airhorn 1 0", "Cat meow 0 0"), showcase.rows())
    }

    @Test
    fun tagsOpenTheTagListWhoseTagsOpenTheirSounds() {
        // Stored as a plain list, so the tag list shows the values in that order.
        db.child("tags/randommemes").setValue(listOf("cat", "dog"))
        val showcase = start()
        showcase.navView.selectedItemId = R.id.navigation_lists
        idleMain()
        showcase.tap("Tags", R.id.catCard)
        assertEquals(R.id.navigation_tagged_list, showcase.destination)
        assertEquals(listOf("cat", "dog"), showcase.rows())
        // Kept so the test can check after navigating that the tag list's LiveData lost its
        // observers.
        val tags = (showcase.shown() as TagListFragment).tagListViewModel.list

        showcase.tap("dog", R.id.name)
        assertEquals(R.id.soundListFragment, showcase.destination)
        assertEquals("dog", showcase.supportActionBar!!.title.toString())
        assertEquals(listOf("Dog bark"), showcase.rows())
        assertFalse(tags.hasObservers())

        // opened with a tag, the tag list forwards to its sounds once; back shows the tags
        val nav = showcase.findNavController(R.id.nav_host_fragment)
        // A "query" argument makes the tag list forward to that tag's sounds; after Back it shows
        // the tags without forwarding again.
        nav.navigate(R.id.navigation_tagged_list, bundleOf("query" to "cat"))
        idleMain()
        assertEquals(listOf("Cat meow"), showcase.rows())
        showcase.onBackPressed()
        idleMain()
        assertEquals(R.id.navigation_tagged_list, showcase.destination)
        assertEquals(listOf("cat", "dog"), showcase.rows())
    }

    /**
     * Content is the title plus "!", so the announcement row reads "Update Update!" followed by
     * any further visible text.
     */
    private fun announce(title: String) =
        db.child("announcements/all").push().setValue(mapOf("title" to title, "content" to "$title!", "lang" to "en"))

    @Test
    fun miscListsItsItemsAndAnnouncementsAndEachOpensItsScreen() {
        announce("Update")
        val showcase = start()
        showcase.navView.selectedItemId = R.id.navigation_misc
        idleMain()
        // The announcement comes first and the nine menu items follow it.
        assertTrue(showcase.rows().first().startsWith("Update Update!"))
        // Int values are navigation destinations and classes are activities that the tap starts;
        // the linked map keeps the row order.
        val screens = linkedMapOf<String, Any>(
            "Request a sound" to R.id.requestFragment, "Request a feature" to R.id.requestFragment,
            "Support the developer" to SupportDeveloper::class.java, "My requests" to R.id.requestList,
            "Remove ads" to RemoveAds::class.java, "Launchpad" to LaunchPad::class.java,
            "Horn mode" to R.id.playHorn, "Pop bubbles" to BubbleWrapGame::class.java,
            "Other apps" to R.id.otherApps)
        assertEquals(screens.keys.toList(), showcase.rows().drop(1))
        val nav = showcase.findNavController(R.id.nav_host_fragment)
        for ((item, screen) in screens) {
            showcase.tap(item, R.id.catCard)
            if (screen is Int) {
                // The item name is the assertion message, so a failure names the row.
                assertEquals(item, screen, showcase.destination)
                // Popping back returns to the misc list before the next row is tapped.
                nav.popBackStack()
                idleMain()
            } else {
                // Activities are started outside the nav graph, so the misc list stays shown for
                // the next tap.
                assertEquals(item, (screen as Class<*>).name, shadowOf(showcase).nextStartedActivity.component!!.className)
            }
        }
    }

    @Test
    fun withoutOwnAppsMiscOffersTheStore() {
        // With intodev_app off, Store heads the list and Support the developer, Remove ads and
        // Other apps are gone.
        backend("intodev_app" to "false")
        val showcase = start()
        showcase.navView.selectedItemId = R.id.navigation_misc
        idleMain()
        assertEquals(listOf("Store", "Request a sound", "Request a feature", "My requests", "Launchpad", "Horn mode",
            "Pop bubbles"), showcase.rows())
        showcase.tap("Store", R.id.catCard)
        assertEquals(Subscribe::class.java.name, shadowOf(showcase).nextStartedActivity.component!!.className)
    }

    /**
     * Null both when there is no badge and when the badge is hidden.
     */
    private fun ShowcaseActivity.badge(item: Int) = navView.getBadge(item)?.takeIf { it.isVisible }?.number

    @Test
    fun badgesCountNewAnnouncementsAndNewlyAddedSounds() {
        announce("Update")
        announce("Sale")
        val first = start()
        // Each unseen announcement counts once.
        assertEquals(2, first.badge(R.id.navigation_misc))
        // no sound list was loaded yet, so no sound counts as new
        assertNull(first.badge(R.id.navigation_lists))
        first.navView.selectedItemId = R.id.navigation_misc
        // The misc badge clears only after the tab has been shown for a while, so one second of
        // looper time passes first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertNull(first.badge(R.id.navigation_misc))
        first.navView.selectedItemId = R.id.navigation_lists
        idleMain()
        // Opening All sounds is what records the current sounds as known.
        first.tap("All sounds", R.id.catCard)

        effect("Cow moo")
        val second = start()
        // Polls for up to about 2 s, since the new-sound count can arrive after the first idle.
        repeat(100) { if (second.badge(R.id.navigation_lists) == null) { Thread.sleep(20); idleMain() } }
        assertEquals(1, second.badge(R.id.navigation_lists))
        assertNull(second.badge(R.id.navigation_misc))
    }

    private fun withClips(test: () -> Unit) {
        // Each id is served percent-encoded at /randommemes/ as 64 zero bytes of audio/mpeg.
        val server = ClipServer(listOf("Dog%20bark", "Cat%20meow").associate { "/randommemes/$it.mp3" to ("audio/mpeg" to ByteArray(64)) })
        for (id in listOf("Dog bark", "Cat meow")) {
            val file = File(RuntimeEnvironment.getApplication().externalCacheDir, "$id.mp3")
            // Registers each cache file with a 1000 ms duration and no preparation delay, so the
            // shadow player can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        try {
            SoundBoard.purgeLastPlayed() // process-wide: a sound left playing by another test
            // main_server points at the local server; the finally block shuts it down even when
            // the test fails.
            backend("main_server" to server.host)
            test()
        } finally {
            server.shutdown()
        }
    }

    /**
     * Polls up to 100 times at 20 ms intervals, then returns the final state so the caller's
     * assertion reports it.
     */
    private fun playing(id: String): Boolean {
        repeat(100) {
            if (SoundBoard.lastPlayed != id || !SoundBoard.player().isPlaying) { Thread.sleep(20); idleMain() }
        }
        return SoundBoard.lastPlayed == id && SoundBoard.player().isPlaying
    }

    @Test
    fun soundListRowPlaysItsClip() = withClips {
        // load=loadtag with a query opens the sound list of that tag directly.
        val showcase = start(Intent().putExtra("load", "loadtag").putExtra("query", "dog"))
        showcase.tap("Dog bark", R.id.name)
        assertTrue(playing("Dog bark"))
    }

    @Test
    fun soundListRowButtonsOpenInfoAndTheRingtoneDialog() {
        // With the storage permission already granted, the ringtone button shows the type dialog
        // and does not ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val showcase = start(Intent().putExtra("load", "loadtag").putExtra("query", "dog"))
        showcase.tap("Dog bark", R.id.info)
        val info = shadowOf(showcase).nextStartedActivity
        assertEquals(EffectInfo::class.java.name, info.component!!.className)
        // The effect is passed to EffectInfo as a string that holds its name in quotes.
        assertTrue(info.getStringExtra("effect")!!.contains("\"Dog bark\""))

        showcase.tap("Dog bark", R.id.ringtone)
        val types = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(types.isShowing)
        // The type dialog offers three choices.
        assertEquals(3, types.listView.count)
    }

    @Test
    fun liveListPlaysWhatAnotherSessionPlaysAndKeepsItsOwnPlaying() = withClips {
        val showcase = start()
        showcase.navView.selectedItemId = R.id.navigation_lists
        idleMain()
        showcase.tap("Live play", R.id.catCard)
        showcase.tap("Dog bark", R.id.name)
        assertTrue(playing("Dog bark"))
        // 200 ms later the sound this list started is still playing, so its own play coming back
        // from the database does not stop it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertTrue(playing("Dog bark"))

        // A play recorded by a different session makes this list play that sound.
        db.child("lastplay/randommemes").setValue(mapOf("playing" to "Cat meow", "session" to "other"))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertTrue(playing("Cat meow"))
    }

    @Test
    fun queryStartWithoutFeaturedStillOpensItsSoundList() {
        backend("has_featured" to "false")
        val showcase = start(Intent().putExtra("load", "loadtag").putExtra("query", "cat"))
        // The query still lands on the sound list although there is no featured start screen.
        assertEquals(R.id.soundListFragment, showcase.destination)
        assertEquals(listOf("Cat meow"), showcase.rows())
    }
}
