package dev.into.soundboard.main.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.reflect.TypeToken
import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.LaunchPadAdapter
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.SelectionListener
import kotlinx.android.synthetic.main.activity_launch_pad.*

/**
 * Request code shared by the selection launch and onActivityResult; both must use this value to
 * match.
 */
const val LAUNCHPAD_SELECT = 124

class LaunchPad : Base(), SelectionListener {
    lateinit var interstitialAd: InterstitialAd
    private val adRequest = AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build()

    // hide the banner when it fails to load
    private val adListener = object : AdListener() {
        override fun onAdFailedToLoad(errorCode: Int) {
            // The view lookup may throw if the callback arrives after the layout is gone; that is
            // swallowed.
            try {
                adView.visibility = View.GONE
            } catch (e: Exception) {
            }
            super.onAdFailedToLoad(errorCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_pad)

        loadPad()

        title = "Soundboard Launchpad"

        // initialize our ads here
        MobileAds.initialize(context, getString(R.string.admob_id))

        adRequest.isTestDevice(context)

        adView.adListener = adListener

        FirebaseAnalytics.getInstance(context).logLaunchPad()

        // interstitial ad
        interstitialAd = InterstitialAd(context)

        loadAds()
    }

    /**
     * load our ads
     */
    private fun loadAds() {

        // we don't want ads if not needed
        if (ld.areAdsRemoved) return

        adView.loadAd(adRequest)

        // We now load our interstitial ad here
        interstitialAd.adUnitId = context.getString(R.string.interstitial_ad_unit_id)

        interstitialAd.loadAd(AdRequest.Builder().build())

        // The listener is set after loadAd is called; the interstitial is shown as soon as it
        // finishes loading.
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                interstitialAd.show()
                super.onAdLoaded()
            }
        }
    }

    override fun onLowMemory() {
        adView.destroy()
        super.onLowMemory()
    }

    override fun tagSelected(tag: String) {
        try {
            // A tag that is not an integer opens the selection screen for slot 0.
            startSelectionActivity(tag.toInt())
        } catch (e: Exception) {
            startSelectionActivity()
        }
    }

    /**
     * This fun starts selection activity which helps client to add sounds to their launchpad
     * @param index the launchpad slot that was selected
     */
    private fun startSelectionActivity(index: Int = 0) {
        val selectionIntent = Intent(this, SelectionActivity::class.java)
        selectionIntent.putExtra("index", index)
        startActivityForResult(selectionIntent, LAUNCHPAD_SELECT)
    }

    /**
     * This is called when our selection activity finishes
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result from the selection screen, including a cancel, triggers a reload.
        if (requestCode == LAUNCHPAD_SELECT)
            loadPad(true)
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Load UI for our launch pad
     * This method also loads our launch pad data
     */
    private fun loadPad(newDataAdded: Boolean = false) {
        val lm = GridLayoutManager(context, 3)

        launchPadRV.layoutManager = lm

        initLaunchPad()
        if (!newDataAdded) {
            // The adapter is only built on first load; after a selection returns, the existing
            // adapter keeps pointing at the refilled effectList and the new layout manager rebinds
            // every pad.
            launchPadRV.adapter = LaunchPadAdapter(effectList).also {
                it.listener = this
            }
        }
    }

    private fun initLaunchPad() {

        // effectList lives in the companion object, so it outlives this activity and must be
        // cleared before refilling.
        effectList.clear()

        val type = object : TypeToken<SoundEffect>() {}.type

        // Twelve slots, keys "lpi0" to "lpi11"; an unset slot gets an "Add" placeholder so the
        // grid always shows twelve cells.
        for (i in 0..11) {
            val soundFx = if (ld.readObject("lpi$i", type) != null)
                // If the second read yields null, the loop stops early and the pad holds fewer
                // than twelve entries.
                ld.readObject("lpi$i", type) ?: return
            else
                SoundEffect(getString(R.string.add), "undefined")

            effectList.add(soundFx)
        }
    }

    override fun statsChanged() {

    }

    override fun effectSelected(simpleEffect: SoundEffect.SimpleEffect, selectedFor: Int) {
    }

    companion object {
        val effectList = mutableListOf<Any>()
    }
}
