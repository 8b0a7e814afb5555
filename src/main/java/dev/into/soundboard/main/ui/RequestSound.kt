package dev.into.soundboard.main.ui

import android.os.Bundle
import android.widget.TextView

import androidx.core.widget.doAfterTextChanged

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging

import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.getUniqueId
import dev.into.soundboard.main.getUserRequestedRecently
import dev.into.soundboard.main.longToastWith
import dev.into.soundboard.main.markRequestTime
import dev.into.soundboard.main.shortToastWith
import dev.into.soundboard.main.util.REQUEST_DRAFT

import kotlinx.android.synthetic.main.fragment_request.*

/**
 * Screen form of RequestFragment. Results: RESULT_OK when sent, RESULT_CANCELED when the ad or
 * the post failed (the draft stays), RESULT_FIRST_USER when left with a draft.
 */
open class RequestSound : Base() {

    open var requestType: String = "[SOUND]"
    private lateinit var rewardedAd: RewardedAd
    private var isUserRewarded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_request)
        title = getString(R.string.sound_request)
        // The draft is shared with the request sheet.
        ETrequest.setText(ld.read(REQUEST_DRAFT) ?: "", TextView.BufferType.EDITABLE)
        keepDraft()
        ETrequest.doAfterTextChanged { keepDraft() }
        // Sending waits for the rewarded ad unless ads are removed.
        toggleSendIcon(ld.areAdsRemoved)
        if (!ld.areAdsRemoved) {
            MobileAds.initialize(context, getString(R.string.admob_id))
            rewardedAd = RewardedAd(this, getString(R.string.reward_ad_unit_id))
            rewardedAd.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    toggleSendIcon(true)
                    super.onRewardedAdLoaded()
                }
            })
        }
        toolbar.menu.findItem(R.id.action_send).setOnMenuItemClickListener {
            sendRequest()
            true
        }
        toolbar.menu.findItem(R.id.action_send_disabled).setOnMenuItemClickListener {
            shortToastWith(R.string.request_ad_load, context)
            true
        }
    }

    // The toolbar is the layout's own, not the action bar, so titles set by subclasses go to it.
    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        toolbar?.title = title
    }

    private fun toggleSendIcon(enabled: Boolean) {
        toolbar.menu.findItem(R.id.action_send_disabled).isVisible = !enabled
        toolbar.menu.findItem(R.id.action_send).isVisible = enabled
    }

    /**
     * Blank text clears the draft; leaving without one gives a result the caller does not toast.
     */
    private fun keepDraft() {
        val text = ETrequest.text.toString()
        if (text.isBlank()) ld.remove(REQUEST_DRAFT) else ld.write(REQUEST_DRAFT, text)
        setResult(if (text.isBlank()) RESULT_FIRST_USER + 1 else RESULT_FIRST_USER)
    }

    private fun sendRequest() {
        if (ETrequest.text.toString().isBlank()) return
        // Checked before any ad is shown, so a flooding user is not made to watch one.
        if (getUserRequestedRecently(context)) {
            shortToastWith(R.string.flood_error, context)
            return
        }
        if (ld.areAdsRemoved) {
            postWith("[${getUniqueId(context)}][N][PAID]" + ETrequest.text)
        } else {
            longToastWith(R.string.toast_request_ad, context)
            rewardedAd.show(this, rewardedAdCallback)
        }
    }

    private fun postWith(request: String) {
        val isSuccessful = !request.contains("[FAILED]")
        val reference = FirebaseDatabase.getInstance().reference.child("requests").child("randommemes").push()
        if (isSuccessful) {
            FirebaseMessaging.getInstance().subscribeToTopic("reqrandommemes")
            // Replies to this one request come on the topic named after its key.
            FirebaseMessaging.getInstance().subscribeToTopic("req${reference.key}")
        }
        reference.setValue("$requestType$request [v3]").addOnCompleteListener {
            // The draft goes only once the request is stored.
            if (isSuccessful && it.isSuccessful) {
                ld.remove(REQUEST_DRAFT)
                markRequestTime(context)
                setResult(RESULT_OK)
            } else {
                setResult(RESULT_CANCELED)
            }
            finish()
        }
    }

    private val rewardedAdCallback = object : RewardedAdCallback() {
        override fun onUserEarnedReward(rewardItem: RewardItem) {
            isUserRewarded = true
            rewardUser(rewardItem, Base.adSeenAt.REQUESTSOUNDACTIVITY)
        }

        // Without an earned reward a "[FAILED]" report is posted instead of the user's text.
        override fun onRewardedAdClosed() {
            if (isUserRewarded)
                postWith("[${getUniqueId(context)}][N][AD]" + ETrequest.text)
            else
                postWith("[FAILED][${getUniqueId(context)}][Request Failed Reason closed ad]")
            super.onRewardedAdClosed()
        }

        override fun onRewardedAdFailedToShow(reason: Int) {
            postWith("[FAILED][${getUniqueId(context)}][Request Failed Reason $reason]")
            super.onRewardedAdFailedToShow(reason)
        }
    }
}
