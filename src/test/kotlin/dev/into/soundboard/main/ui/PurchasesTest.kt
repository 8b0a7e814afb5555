/*
 * Robolectric tests for ads and purchases. They tap buttons on RemoveAds, Subscribe,
 * SupportDeveloper and MainActivity and read the result from LocalData and from the purchase
 * tokens BillingClient records as acknowledged or consumed. Owned purchases are added to the
 * billing store between taps, so taps made before a purchase exists are shown to acknowledge or
 * consume nothing. setUp resets the backend and the store and turns automatic time on, which
 * ad-free hours earned from videos need in order to count.
 */
package dev.into.soundboard.main.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.BatteryManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.google.android.material.navigation.NavigationView
import dev.into.soundboard.main.R
import dev.into.soundboard.main.idleMain
import dev.into.soundboard.main.resetBackend
import dev.into.soundboard.main.util.LocalData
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new LocalData on every read, so each check sees what is stored at that moment.
     */
    private val ld get() = LocalData(app)

    @Before
    fun setUp() {
        resetBackend()
        BillingClient.resetStore()
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
    }

    private fun tap(screen: Activity, id: Int) {
        screen.findViewById<Button>(id)!!.performClick()
        // Idling after the click lets the billing callbacks and UI updates it causes run before
        // assertions.
        idleMain()
    }

    private fun <T : Activity> start(type: Class<T>): T =
        Robolectric.buildActivity(type).setup().get().also { idleMain() }

    @Test
    fun removeAdsRewardsVideoWithAdFreeHoursAndPurchaseRemovesAds() {
        val screen = start(RemoveAds::class.java)
        // One rewarded video gives one hour of ad-free time and counts one video watched.
        tap(screen, R.id.watch_ad)
        assertEquals("Ad-free time left: 1 h 0 min", screen.findViewById<TextView>(R.id.ad_free_hours)!!.text)
        assertEquals("Videos watched: 1", screen.findViewById<TextView>(R.id.ad_watched)!!.text)
        assertTrue(ld.areAdsRemoved)
        // With automatic time off, the hours already earned no longer count as ads removed.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        assertFalse(ld.areAdsRemoved)

        // With nothing owned, purchase and donate leave the purchase flag off. Once remove_ads is
        // owned, purchase shows ∞ hours and acknowledges its token once.
        tap(screen, R.id.purchase)
        tap(screen, R.id.donate)
        assertFalse(ld.purchasedRemoveAds)
        val bought = BillingClient.addOwnedPurchase("remove_ads")
        tap(screen, R.id.purchase)
        assertEquals("∞", screen.findViewById<TextView>(R.id.ad_free_hours)!!.text)
        assertEquals("Ads removed", screen.title)
        assertTrue(ld.areAdsRemoved)
        assertEquals(listOf(bought.purchaseToken), BillingClient.acknowledgedTokens)
    }

    @Test
    fun storeAndSupportButtonsStartTheirFlowsAndReviewShowsRating() {
        val store = start(Subscribe::class.java)
        // Tapping all five subscriptions with nothing owned acknowledges nothing.
        listOf(R.id.sub1, R.id.sub2, R.id.sub3, R.id.sub4, R.id.sub5).forEach { tap(store, it) }
        assertEquals(emptyList<String>(), BillingClient.acknowledgedTokens)
        // A subscription owned as SUBS is acknowledged when its button is tapped again.
        val sub = BillingClient.addOwnedPurchase("sub_4", BillingClient.SkuType.SUBS)
        tap(store, R.id.sub4)
        assertEquals(listOf(sub.purchaseToken), BillingClient.acknowledgedTokens)

        val support = start(SupportDeveloper::class.java)
        listOf(R.id.removeAds, R.id.support5, R.id.support10, R.id.supportSub).forEach { tap(support, it) }
        assertEquals(emptyList<String>(), BillingClient.consumedTokens)
        // A support tip is consumed, not acknowledged, so it shows up in consumedTokens only.
        val tip = BillingClient.addOwnedPurchase("support_developer_10")
        tap(support, R.id.support10)
        assertEquals(listOf(tip.purchaseToken), BillingClient.consumedTokens)
        val noAds = BillingClient.addOwnedPurchase("remove_ads")
        tap(support, R.id.removeAds)
        // The acknowledged list carries over from the Subscribe screen, so it holds the
        // subscription token first, then remove_ads.
        assertEquals(listOf(sub.purchaseToken, noAds.purchaseToken), BillingClient.acknowledgedTokens)
        assertFalse(support.findViewById<Button>(R.id.removeAds)!!.isEnabled)

        // The review button shows a rating dialog with a fixed message rather than starting a
        // flow.
        tap(support, R.id.review)
        val rating = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(rating.isShowing)
        assertEquals("Please rate it on Google Play. It helps a lot!",
            rating.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    // Download the shown list: the interstitial shows (and is used up) only while ads are on.
    private fun interstitialShownOnDownload(main: MainActivity): Boolean {
        assertTrue(main.interstitialAd.isLoaded)
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view)!!.menu.findItem(R.id.nav_download))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        // The ad no longer reports loaded after the confirmed download, which is taken to mean it
        // was shown.
        return !main.interstitialAd.isLoaded
    }

    @Test
    fun startRestoresPurchaseAndAdsShowOnlyWhileNotRemoved() {
        val battery = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // A battery level is set before MainActivity starts.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50)

        val withAds = start(MainActivity::class.java)
        assertFalse(ld.areAdsRemoved)
        assertTrue(withAds.adsEnabled)
        assertTrue(interstitialShownOnDownload(withAds))

        // Owning donate_5 is enough: the next start restores it as removing ads, acknowledges its
        // token, and turns ads off.
        val bought = BillingClient.addOwnedPurchase("donate_5")
        val adFree = start(MainActivity::class.java)
        assertTrue(ld.purchasedRemoveAds)
        assertEquals(listOf(bought.purchaseToken), BillingClient.acknowledgedTokens)
        assertFalse(adFree.adsEnabled)
        assertFalse(interstitialShownOnDownload(adFree))
    }

    @Test
    fun restoreKeepsAdsRemovedWhateverOtherPurchasesFollow() {
        BillingClient.addOwnedPurchase("remove_ads")
        BillingClient.addOwnedPurchase("support_developer_5")
        // Restoring on the Subscribe screen must keep ads removed when a tip is owned alongside
        // remove_ads.
        start(Subscribe::class.java)
        assertTrue(ld.areAdsRemoved)
    }

    @Test
    fun adsCountAsRemovedWhenConfigTurnsThemOffAndNotOnceHoursRunOut() {
        // An af time one second in the past: ad-free hours that have run out do not remove ads.
        ld.write("af", System.currentTimeMillis() - 1000)
        assertFalse(ld.areAdsRemoved)
        // Remote config with ads_enabled false counts ads as removed without any purchase.
        resetBackend(mapOf("ads_enabled" to "false"))
        assertTrue(ld.areAdsRemoved)
    }
}
