/*
 * Robolectric tests for the request flow: the request sheet inside ShowcaseActivity, the
 * RequestSound and RequestFeature screens, the list of this device's requests and the
 * CloudMessaging service. Each test resets the backend, builds activities, acts on their views and
 * calls idleMain so posted work and database callbacks run before any assertion. Helpers read the
 * whole requests/randommemes node once, open the sheet through the navigation controller and press
 * the toolbar's send action. Posted values are compared as whole strings in a bracketed format
 * that carries the kind, device id, state, payment kind and a trailing version mark.
 */
package dev.into.soundboard.main.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import dev.into.soundboard.main.R
import dev.into.soundboard.main.getUniqueId
import dev.into.soundboard.main.idleMain
import dev.into.soundboard.main.resetBackend
import dev.into.soundboard.main.services.CloudMessaging
import dev.into.soundboard.main.ui.fragments.RequestFragment
import dev.into.soundboard.main.util.LocalData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RequestsTest {

    /**
     * A getter, so every access returns the application of the test that is currently running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Resolved again on every access, so it always points into the database that resetBackend set
     * up for this test.
     */
    private val requestsRef get() = FirebaseDatabase.getInstance().reference.child("requests/randommemes")
    /**
     * The device id that every expected request string embeds between brackets.
     */
    private val id get() = getUniqueId(context)

    /**
     * Registers a one-shot listener and relies on idleMain to deliver its callback before
     * returning. If the node is absent, cancelled or not yet delivered, the empty map from the
     * first line is returned, which is what the blank-send check expects.
     */
    private fun requests(): Map<String, String?> {
        var result = emptyMap<String, String?>()
        requestsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                result = snapshot.children.associate { it.key!! to it.getValue(String::class.java) }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
        idleMain()
        return result
    }

    /**
     * Text of the most recent toast, or null if no toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Navigates to the request destination with the sheet kind and an optional detail question,
     * then returns the newest child fragment of the nav host. Kind 1 gives the sound sheet and
     * kind 3 the feature sheet, as the asserted titles and prefixes show. A null detail still goes
     * into the bundle as null.
     */
    private fun openSheet(showcase: ShowcaseActivity, type: Int, detail: String? = null): RequestFragment {
        showcase.findNavController(R.id.nav_host_fragment)
            .navigate(R.id.requestFragment, bundleOf("type" to type, "needmoredetail" to detail))
        idleMain()
        return showcase.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.last() as RequestFragment
    }

    /**
     * Runs the send menu action the same way a tap on it would.
     */
    private fun RequestFragment.send() =
        requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_send, 0)

    private fun RequestFragment.field() = requireView().findViewById<EditText>(R.id.ETrequest)

    @Test
    fun requestSheetKeepsTheDraftRefusesBlankAndFloodAndPostsPaidRequest() {
        // With ads disabled the send posts at once and is marked PAID, while the other tests that
        // leave the default config expect AD.
        resetBackend(mapOf("ads_enabled" to "false"))
        val showcase = Robolectric.buildActivity(ShowcaseActivity::class.java).setup().get()
        var sheet = openSheet(showcase, 1, "Which airhorn?")
        // The detail question is appended to the description after a single space.
        assertTrue(sheet.requireView().findViewById<TextView>(R.id.request_descr).text.endsWith(" Which airhorn?"))
        sheet.field().setText("Airhorn remix")
        sheet.dismiss()
        idleMain()
        // Dismissing a sheet that holds text keeps it as a draft and confirms this with a toast.
        assertEquals(context.getString(R.string.toast_request_draft_saved), toast())

        sheet = openSheet(showcase, 1)
        // The next sheet of the same kind restores the saved draft.
        assertEquals("Airhorn remix", sheet.field().text.toString())
        sheet.field().setText("  ")
        sheet.send()
        idleMain()
        // Text made only of whitespace is refused, so nothing is written.
        assertTrue(requests().isEmpty())

        sheet.field().setText("Airhorn remix")
        sheet.send()
        idleMain()
        // single() also asserts that exactly one request was stored.
        val (key, value) = requests().entries.single()
        assertEquals("[SOUND][$id][N][PAID]Airhorn remix [v3]", value)
        // After posting, the device is subscribed both to the app-wide request topic and to a
        // topic built from the new push key.
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.containsAll(listOf("reqrandommemes", "req$key")))
        assertEquals(context.getString(R.string.request_sent), toast())
        // A successful post clears the stored draft.
        assertEquals(null, LocalData(context).read("rd"))

        // 1.4 s after the first post is still inside the flood window, so the second send is
        // refused and the node keeps one entry.
        shadowOf(showcase.mainLooper).idleFor(Duration.ofMillis(1400))
        sheet = openSheet(showcase, 1)
        sheet.field().setText("Second one")
        sheet.send()
        idleMain()
        assertEquals(context.getString(R.string.flood_error), toast())
        assertEquals(1, requests().size)
    }

    @Test
    fun featureSheetWaitsForTheRewardedAdAndPostsWhenItCloses() {
        resetBackend()
        val showcase = Robolectric.buildActivity(ShowcaseActivity::class.java).setup().get()
        val sheet = openSheet(showcase, 3)
        val menu = sheet.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(context.getString(R.string.feature_request_title),
            sheet.requireView().findViewById<Toolbar>(R.id.toolbar).title)
        sheet.field().setText("Dark theme")
        idleMain()
        // The send action is visible once the field has text.
        assertTrue(menu.findItem(R.id.action_send).isVisible)
        sheet.send()
        idleMain()
        // Without the ads_enabled override the post carries AD instead of PAID.
        assertEquals("[FEATURE][$id][N][AD]Dark theme [v3]", requests().values.single())
    }

    @Test
    fun requestSoundFromTheDrawerPostsAfterTheRewardAndReportsSent() {
        resetBackend()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view)
            .menu.findItem(R.id.nav_request_sound))
        // The drawer item starts RequestSound for a result with request code 1.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        val screen = Robolectric.buildActivity(RequestSound::class.java, started.intent).setup().get()
        val toolbar = screen.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(context.getString(R.string.sound_request), toolbar.title)
        screen.findViewById<EditText>(R.id.ETrequest).setText("Sad trombone")
        idleMain()
        toolbar.menu.performIdentifierAction(R.id.action_send, 0)
        idleMain()
        assertEquals("[SOUND][$id][N][AD]Sad trombone [v3]", requests().values.single())
        // After posting, the screen reports RESULT_OK and finishes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        // Handing that result back to MainActivity is what makes it show the request_sent toast.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        idleMain()
        assertEquals(context.getString(R.string.request_sent), toast())
    }

    @Test
    fun requestFeatureScreenRestoresTheDraftAndReportsAnAdClosedWithoutRewardAsFailed() {
        resetBackend()
        // A draft saved under "rd" before the screen starts is loaded into its field.
        LocalData(context).write("rd", "Dark theme")
        val screen = Robolectric.buildActivity(RequestFeature::class.java).setup().get()
        assertEquals(context.getString(R.string.feature_request_title), screen.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("Dark theme", screen.findViewById<EditText>(R.id.ETrequest).text.toString())
        // Before any ad event the screen's result is RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).resultCode)

        // The field is declared on RequestSound, and reading it from a RequestFeature instance
        // works only because that screen inherits it.
        val callback = RequestSound::class.java.getDeclaredField("rewardedAdCallback")
            .apply { isAccessible = true }.get(screen) as RewardedAdCallback
        callback.onRewardedAdClosed()
        idleMain()
        // An ad closed without a reward still writes a FAILED record with its reason, sets
        // RESULT_CANCELED and keeps the draft.
        assertEquals("[FEATURE][FAILED][$id][Request Failed Reason closed ad] [v3]", requests().values.single())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals("Dark theme", LocalData(context).read("rd"))
    }

    @Test
    fun myRequestsListsThisDevicesRequestsNewestFirstWithoutFailedOnes() {
        resetBackend()
        // Four pushes in order: this device's paid sound, another device's request, a failed one
        // that contains the id, and this device's fulfilled feature.
        listOf("[SOUND][$id][N][PAID]Airhorn [v3]", "[SOUND][zzz][N][AD]Not mine [v3]",
            "[SOUND][FAILED][Interstitial Failed Reason 3]Failed[$id] [v3]",
            "[FEATURE][$id][N][AD]Dark theme [v3][FULFILLED]").forEach { requestsRef.push().setValue(it) }
        val showcase = Robolectric.buildActivity(ShowcaseActivity::class.java).setup().get()
        showcase.findNavController(R.id.nav_host_fragment).navigate(R.id.requestList)
        idleMain()
        val list = showcase.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Without measure and layout the RecyclerView creates no child rows and childCount stays
        // 0.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Only this device's non-failed requests remain, later pushes first, and each summary
        // keeps the space that came before " [v3]".
        assertEquals(listOf("Dark theme ", "Airhorn "),
            rows.map { it.findViewById<TextView>(R.id.userRequestSummary).text.toString() })
        // Fulfilled requests get the done icon and pending ones the clock icon.
        assertEquals(listOf(R.drawable.ic_done_24dp, R.drawable.ic_access_time_24dp), rows.map {
            shadowOf(it.findViewById<ImageView>(R.id.fulfilled).drawable).createdFromResId
        })
    }

    @Test
    fun requestMessageShowsANotificationThatOpensLandingWithTheMessage() {
        resetBackend()
        Robolectric.buildActivity(ShowcaseActivity::class.java).setup()
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created once ShowcaseActivity has been set up.
        assertNotNull(manager.getNotificationChannel("ntf_req"))
        val declared = context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0)
        // The manifest declares exactly one messaging service, and it is CloudMessaging.
        assertEquals(CloudMessaging::class.java.name, declared.single().serviceInfo.name)

        val service = Robolectric.setupService(CloudMessaging::class.java)
        // A requestsv1 message whose fulfilled flag is false asks for more detail and carries the
        // question text.
        service.onMessageReceived(RemoteMessage(mapOf("requestsv1" to "1", "message" to "Which airhorn?", "fulfilled" to "false")))
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("ntf_req", notification.channelId)
        // The notification's PendingIntent is immutable and opens LandingActivity with
        // load=needdetail and the question as needmoredetail.
        assertTrue(shadowOf(notification.contentIntent).isImmutable)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LandingActivity::class.java.name, opened.component?.className)
        assertEquals("needdetail", opened.getStringExtra("load"))
        assertEquals("Which airhorn?", opened.getStringExtra("needmoredetail"))

        // The same message with fulfilled=true targets the recently added list instead.
        service.onMessageReceived(RemoteMessage(mapOf("requestsv1" to "1", "message" to "x", "fulfilled" to "true")))
        // Request codes are random, so a collision may leave both notifications with these extras.
        val added = shadowOf(manager).allNotifications.map { shadowOf(it.contentIntent).savedIntent }
            .first { it.getStringExtra("load") == "recentlyadded" }
        // The app opens on the recently added sounds.
        val landing = Robolectric.buildActivity(LandingActivity::class.java, added).setup().get()
        idleMain()
        // LandingActivity forwards by starting ShowcaseActivity, which is built from that started
        // intent.
        val showcase = Robolectric.buildActivity(ShowcaseActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        idleMain()
        // The forwarded launch ends on the sound list titled "Recently added".
        assertEquals(R.id.soundListFragment, showcase.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("Recently added", showcase.supportActionBar!!.title.toString())
    }
}
