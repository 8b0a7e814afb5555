/*
 * Robolectric tests for where LandingActivity sends the user and what the next screen then shows.
 * Each test builds LandingActivity with some intent and lets the main looper run. It reads the
 * intent LandingActivity started, and often builds that activity from the intent to check its
 * lists or navigation state. Showcases and effects are pushed under the randommemes paths before
 * launch, so the screens find them when they load. resetBackend runs before every test, so each
 * test starts from the state it sets.
 */
package dev.into.soundboard.main.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import dev.into.soundboard.main.Browsable
import dev.into.soundboard.main.R
import dev.into.soundboard.main.idleMain
import dev.into.soundboard.main.resetBackend
import dev.into.soundboard.main.model.Showcase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LandingActivityTest {

    @Before
    fun setUp() = resetBackend()

    /**
     * Builds and fully sets up LandingActivity with the given intent, then drains the main looper
     * so its routing runs. It returns the intent it started, and callers read its component to see
     * which screen came next.
     */
    private fun land(intent: Intent = Intent()): Intent {
        val landing = Robolectric.buildActivity(LandingActivity::class.java, intent).setup().get()
        idleMain()
        return shadowOf(landing).nextStartedActivity
    }

    /**
     * Builds ShowcaseActivity from a started intent and idles the main looper, so data loaded
     * after creation reaches the views before assertions.
     */
    private fun showcase(intent: Intent) =
        Robolectric.buildActivity(ShowcaseActivity::class.java, intent).setup().get().also { idleMain() }

    /**
     * The showcase title is looked up in recycler_view and any other id in recyclerView. measure
     * and layout at 1080 by 1920 make the adapter bind rows as children, so only rows that fit
     * that height are read.
     */
    private fun ShowcaseActivity.texts(id: Int): List<String> {
        val list = findViewById<RecyclerView>(if (id == R.id.showcaseTitle) R.id.recycler_view else R.id.recyclerView)!!
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    @Test
    fun startOpensShowcaseListingTheFeaturedShowcases() {
        // Push keys are chronological, so Cats is stored before Dogs, and the listing is expected
        // in that order.
        val featured = FirebaseDatabase.getInstance().reference.child("featured/randommemes")
        featured.push().setValue(Showcase("Cats", "cat", "cats"))
        featured.push().setValue(Showcase("Dogs", "dog", "dogs"))

        val next = land()
        assertEquals(ShowcaseActivity::class.java.name, next.component?.className)
        assertEquals(listOf("Cats", "Dogs"), showcase(next).texts(R.id.showcaseTitle))
    }

    @Test
    fun oldUiSettingAndTvOpenMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // commit, unlike apply, writes at once, so the next landing reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("selected_new_ui", false).commit()
        assertEquals(MainActivity::class.java.name, land().component?.className)

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("selected_new_ui", true).commit()
        // With the new UI chosen, a device reporting the leanback feature is still routed to
        // MainActivity.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(MainActivity::class.java.name, land().component?.className)
    }

    @Test
    fun needDetailExtrasOpenMiscAndTheRequestForm() {
        // The needdetail load extra with a needmoredetail text must put the request form on top of
        // Misc and pass the text as the form's argument.
        val next = land(Intent().putExtra("load", "needdetail").putExtra("needmoredetail", "Which cat?"))
        val nav = showcase(next).findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.requestFragment, nav.currentDestination?.id)
        assertEquals("Which cat?", nav.currentBackStackEntry?.arguments?.getString("needmoredetail"))
        assertEquals(R.id.navigation_misc, nav.previousBackStackEntry?.destination?.id)

        // backing out of the form and coming back to Misc does not open it again
        nav.popBackStack()
        // playHorn only serves as a place to go from Misc. The idling after each step lets any
        // navigation the extras could trigger again run before the check.
        nav.navigate(R.id.playHorn)
        idleMain()
        nav.popBackStack()
        idleMain()
        assertEquals(R.id.navigation_misc, nav.currentDestination?.id)
    }

    @Test
    fun deepLinkOpensTheSoundListOfItsTag() {
        val effects = FirebaseDatabase.getInstance().reference.child("effects/randommemes")
        effects.push().setValue(mapOf("id" to "Cat meow", "url" to "cat.mp3", "tags" to listOf("cat")))
        effects.push().setValue(mapOf("id" to "Dog bark", "url" to "dog.mp3", "tags" to listOf("dog")))
        // The BROWSABLE category is added as a browser would, and the link must resolve to
        // Browsable through the manifest.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://hosting.example/memes/list?tag=cat"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(Browsable::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)

        // Browsable only hands the link on: it starts LandingActivity and finishes itself.
        val browsable = Robolectric.buildActivity(Browsable::class.java, link).setup().get()
        val landing = shadowOf(browsable).nextStartedActivity
        assertEquals(LandingActivity::class.java.name, landing.component?.className)
        assertTrue(browsable.isFinishing)
        // Landing on the forwarded intent opens a showcase titled with the tag, listing only the
        // effect that carries the cat tag.
        val showcase = showcase(land(landing))
        assertEquals("cat", showcase.supportActionBar!!.title.toString())
        assertEquals(listOf("Cat meow"), showcase.texts(R.id.name))

        // back shows the lists tab, which does not open the sound list again
        showcase.onBackPressed()
        idleMain()
        assertEquals(R.id.navigation_lists, showcase.findNavController(R.id.nav_host_fragment).currentDestination?.id)
    }
}
