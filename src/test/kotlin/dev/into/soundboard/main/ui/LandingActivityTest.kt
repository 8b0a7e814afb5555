package dev.into.soundboard.main.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import dev.into.soundboard.main.R
import dev.into.soundboard.main.idleMain
import dev.into.soundboard.main.resetBackend
import dev.into.soundboard.main.model.Showcase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LandingActivityTest {

    @Before
    fun setUp() = resetBackend()

    @Test
    fun startOpensShowcaseListingTheFeaturedShowcases() {
        val featured = FirebaseDatabase.getInstance().reference.child("featured/randommemes")
        featured.push().setValue(Showcase("Cats", "cat", "cats"))
        featured.push().setValue(Showcase("Dogs", "dog", "dogs"))

        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        idleMain()
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(ShowcaseActivity::class.java.name, next.component?.className)

        val showcase = Robolectric.buildActivity(ShowcaseActivity::class.java, next).setup().get()
        idleMain()
        val list = showcase.findViewById<RecyclerView>(R.id.recycler_view)!!
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val titles = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.showcaseTitle).text.toString()
        }
        assertEquals(listOf("Cats", "Dogs"), titles)
    }
}
