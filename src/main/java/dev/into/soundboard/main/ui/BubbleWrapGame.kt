package dev.into.soundboard.main.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.BubbleWrapAdapter
import dev.into.soundboard.main.model.Bubble
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.ui.fragments.soundlist.SoundListViewModel
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SelectionListener
import kotlinx.android.synthetic.main.activity_bubble_wrap_game.*

/**
 * Whether or not the system UI should be auto-hidden after
 * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
 */
const val AUTO_HIDE = true

/**
 * If [AUTO_HIDE] is set, the number of milliseconds to wait after
 * user interaction before hiding the system UI.
 */
const val AUTO_HIDE_DELAY_MILLIS = 3000

/**
 * Some older devices needs a small delay between UI widget updates
 * and a change of the status and navigation bar.
 */
const val UI_ANIMATION_DELAY = 300

/**
 * Full-screen bubble-wrap game that hides the action bar and system UI
 * after a short delay.
 */
class BubbleWrapGame : AppCompatActivity(), SelectionListener {
    private var mVisible: Boolean = false
    private val mHideHandler = Handler()
    private val mHidePart2Runnable = Runnable {
    }
    private val mShowPart2Runnable = Runnable {
        // Delayed display of UI elements
        supportActionBar?.show()
    }
    private val mHideRunnable = Runnable { hide() }

    private lateinit var viewModel: SoundListViewModel
    private lateinit var ld: LocalData
    private lateinit var context: Context
    private lateinit var interstitialAd: InterstitialAd
    private var plays = 0
    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    private val mDelayHideTouchListener = View.OnTouchListener { _, _ ->
        delayedHide(AUTO_HIDE_DELAY_MILLIS)
        // Returning false leaves the touch unconsumed, so the control still receives it.
        false
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bubble_wrap_game)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        context = applicationContext
        ld = LocalData(applicationContext)
        viewModel = ViewModelProviders.of(this).get(SoundListViewModel::class.java)

        mVisible = true

        // Each new list emission rebuilds the board with a fresh shuffle and a new adapter, so
        // earlier presses are not kept.
        viewModel.list.observe(this, Observer {

            val bubbles = mutableListOf<Any>()
            // Picks at most 150 random effects; a shorter list gives every effect once, in random
            // order, and an empty list gives an empty board.
            val selectedBubbles: List<SoundEffect> = it.shuffled().take(150)

            selectedBubbles.forEach { effect ->
                bubbles.add(Bubble(effect))
            }

            // Vertical scrolling is turned off so the bubbles fill one fixed screen instead of a
            // scrolling list.
            val layoutManager = object : FlowLayoutManager() {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }

            bubbles_rv.layoutManager = layoutManager
            bubbles_rv.isNestedScrollingEnabled = false

            // The adapter reports presses back through effectSelected on this activity.
            bubbles_rv.adapter = BubbleWrapAdapter(bubbles).apply {
                listener = this@BubbleWrapGame
            }

            layoutManager.canScrollVertically(1)

        })

        MobileAds.initialize(context, getString(R.string.admob_id))

        // Loading InterstitialAd
        interstitialAd = InterstitialAd(context)
        interstitialAd.adUnitId = context.getString(R.string.interstitial_ad_unit_id)

        // Showing the InterstitialAd when has loaded
        if (!ld.areAdsRemoved) {
            interstitialAd.loadAd(AdRequest.Builder().build())

            // The listener shows the ad as soon as it loads, so an interstitial appears on entry
            // unless ads are removed.
            interstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    interstitialAd.show()
                    super.onAdLoaded()
                }
            }
        }


        }

        override fun onPostResume() {

            // Trigger the initial hide() shortly after the activity has been
            // created, to briefly hint to the user that UI controls
            // are available.
            delayedHide(AUTO_HIDE_DELAY_MILLIS)
            super.onPostResume()

        }


    private fun toggle() {
        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    override fun effectSelected(simpleEffect: SoundEffect.SimpleEffect, selectedFor: Int) {
            vibrateOnPress()

            if (!ld.areAdsRemoved) {
                // Presses are only counted while ads are on; the count is never reset, so the
                // extra ad load happens once, on the tenth press.
                plays++

                if (plays == 10) {
                    // Showing the InterstitialAd when has loaded
                    interstitialAd.loadAd(AdRequest.Builder().build())

                    // Replacing the listener keeps the show-on-load behaviour for this second
                    // load.
                    interstitialAd.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            interstitialAd.show()
                            super.onAdLoaded()
                        }
                    }
                }
            }


    }

        override fun tagSelected(tag: String) {}

        override fun statsChanged() {

        }

    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        mVisible = false

        // Schedule the second hide step after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun show() {
        mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // Removing the pending hide first means repeated calls push the hide back rather than
        // stacking several hides.
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
        // The immersive flags are applied right away here, not after the delay; the delayed hide
        // only hides the action bar.
        try {
            bubbles_rv.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        }catch (e: Exception) {}
    }

    private fun vibrateOnPress() {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrate for 200 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 200 ms at the default strength; the older API takes only a duration.
            v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(200);
        }
    }
}
