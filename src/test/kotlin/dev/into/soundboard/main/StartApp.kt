/*
 * Builds LandingActivity under Robolectric and follows each activity it starts until one starts
 * nothing. It lays out that last screen at 1080x1920 and prints its class name and title. It then
 * prints the visible, non-blank text of each laid-out row in every RecyclerView it finds.
 */
package dev.into.soundboard.main

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dev.into.soundboard.main.ui.LandingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the README's start command. Starts the app from LandingActivity, follows the
 * screens it opens, and prints what the last one shows. Run only with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // Runs posted work so starts made from the main looper are recorded before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            // Only the most recent start of the activity just built is followed; the loop ends
            // when it started none.
            val next = shadowOf(activity).nextStartedActivity ?: break
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        // Without an exact measure and layout, a RecyclerView has no child rows and nothing would
        // be printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println("Screen: ${activity.javaClass.simpleName}")
        println("Title: ${activity.title}")
        // Only rows that are laid out are printed, not every item in the adapter.
        recyclerViews(root).forEach { list ->
            for (i in 0 until list.childCount) println("Row: " + texts(list.getChildAt(i)).joinToString(" | "))
        }
    }

    /**
     * Walks the whole view tree depth first; a RecyclerView is returned without searching inside
     * it.
     */
    private fun recyclerViews(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { recyclerViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view also hides everything under it.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
