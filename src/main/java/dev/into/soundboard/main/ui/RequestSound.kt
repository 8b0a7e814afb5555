/*
 * Collects a request in a text field and keeps it as a draft while it is typed. It sends the
 * request to the database under requests/randommemes. Users with ads removed post at once. Others
 * must watch a rewarded ad, and when that ad closes it posts either the request or a [FAILED]
 * entry. postWith writes the entry, and for a real request it also subscribes to topics, clears
 * the draft and marks the request time. It sets the result and finishes only once the write
 * completes.
 */
package dev.into.soundboard.main.ui

import android.os.Bundle

import androidx.core.widget.doAfterTextChanged

import com.google.android.gms.ads.AdRequest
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
 * Screen form of RequestFragment. Results: RESULT_OK when sent, RESULT_CANCELED when the ad closed
 * without its reward (the draft stays), RESULT_FIRST_USER when left with a draft.
 */
open class RequestSound : Base() {

    // Prefix written before every posted entry; open so a subclass can replace it.
    open var requestType: String = "[SOUND]"
    private lateinit var rewardedAd: RewardedAd
    // Set only in onUserEarnedReward; onRewardedAdClosed reads it to choose between posting the
    // request and posting the failure entry.
    private var isUserRewarded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_request)
        // The draft is shared with the request sheet; leaving without one gives a result the
        // caller does not toast.
        ETrequest.doAfterTextChanged {
            // Blank text is written as null instead of as the blank string.
            ld.write(REQUEST_DRAFT, it.toString().ifBlank { null })
            // This runs on every change, so the last edit decides the result if the screen is left
            // without sending; postWith overrides it.
            setResult(if (it.isNullOrBlank()) RESULT_FIRST_USER + 1 else RESULT_FIRST_USER)
        }
        // Setting the restored draft fires the listener above, so a result is set before the user
        // types anything.
        ETrequest.setText(ld.read(REQUEST_DRAFT))
        // With ads removed, send is enabled at once; otherwise the disabled item shows until the
        // rewarded ad has loaded.
        toggleSendIcon(ld.areAdsRemoved)
        rewardedAd = RewardedAd(this, getString(R.string.reward_ad_unit_id))
        if (!ld.areAdsRemoved)
            rewardedAd.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() = toggleSendIcon(true)
            })
        toolbar.setOnMenuItemClickListener {
            // Any item other than send is the disabled one, which only explains that the ad is
            // still loading.
            if (it.itemId == R.id.action_send) sendRequest() else shortToastWith(R.string.request_ad_load, context)
            true
        }
    }

    // The toolbar is the layout's own, not the action bar, so the title (RequestFeature's too)
    // is shown on it.
    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        toolbar?.title = title
    }

    private fun toggleSendIcon(enabled: Boolean) {
        toolbar.menu.findItem(R.id.action_send_disabled).isVisible = !enabled
        toolbar.menu.findItem(R.id.action_send).isVisible = enabled
    }

    private fun sendRequest() {
        // Blank text sends nothing and shows no message.
        if (ETrequest.text.isBlank()) return
        if (getUserRequestedRecently(context)) {
            shortToastWith(R.string.flood_error, context)
            return
        }
        if (ld.areAdsRemoved) {
            // Example entry as stored: "[SOUND][<id>][N][PAID]text [v3]", since postWith adds
            // requestType before it and " [v3]" after it.
            postWith("[${getUniqueId(context)}][N][PAID]" + ETrequest.text)
            return
        }
        longToastWith(R.string.toast_request_ad, context)
        // Nothing is posted here; the callback posts when the ad closes.
        rewardedAd.show(this, rewardedAdCallback)
    }

    private val rewardedAdCallback = object : RewardedAdCallback() {
        override fun onUserEarnedReward(rewardItem: RewardItem) {
            isUserRewarded = true
            rewardUser(rewardItem, adSeenAt.REQUESTSOUNDACTIVITY)
        }

        // Closing without a reward posts an entry containing [FAILED], which postWith treats as a
        // failure.
        override fun onRewardedAdClosed() = postWith(
            if (isUserRewarded) "[${getUniqueId(context)}][N][AD]" + ETrequest.text
            else "[FAILED][${getUniqueId(context)}][Request Failed Reason closed ad]")
    }

    private fun postWith(request: String) {
        // Success is read from the text itself: any request containing [FAILED] counts as failed.
        val isSuccessful = !request.contains("[FAILED]")
        // push() creates a new child with a fresh key, which is also used to name a topic below.
        val reference = FirebaseDatabase.getInstance().reference.child("requests").child("randommemes").push()
        if (isSuccessful) {
            FirebaseMessaging.getInstance().subscribeToTopic("reqrandommemes")
            FirebaseMessaging.getInstance().subscribeToTopic("req${reference.key}")
            ld.remove(REQUEST_DRAFT)
            markRequestTime(context)
        }
        // Failed entries are written too; the result and finish wait for the write to complete,
        // whether it worked or not.
        reference.setValue("$requestType$request [v3]").addOnCompleteListener {
            setResult(if (isSuccessful) RESULT_OK else RESULT_CANCELED)
            finish()
        }
    }
}
