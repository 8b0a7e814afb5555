/*
 * Shows a bottom sheet where the user writes a sound or feature request and posts it to a Firebase
 * Realtime Database list under requests/randommemes. Typed text is saved as a draft in LocalData,
 * so it survives dismissal. Users with ads removed post at once, tagged PAID. Everyone else must
 * first watch a rewarded ad, and the post happens in the ad callbacks. If that ad cannot be shown,
 * an interstitial is loaded as a fallback. Each post goes through postWith, which clears the draft
 * on success, records the request time and dismisses the sheet. onAttach must run before
 * onCreateView, because onCreateView reads attachedContext.
 */
package dev.into.soundboard.main.ui.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging

import dev.into.soundboard.main.R
import dev.into.soundboard.main.getUniqueId
import dev.into.soundboard.main.getUserRequestedRecently
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.longToastWith
import dev.into.soundboard.main.markRequestTime
import dev.into.soundboard.main.services.NEED_MORE_DETAIL
import dev.into.soundboard.main.shortToastWith
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.REQUEST_DRAFT

import kotlinx.android.synthetic.main.fragment_request.view.*

class RequestFragment : BottomSheetDialogFragment() {

    // Default 1 maps to "[SOUND]" in getRequestTypeString; any other value, such as 3, maps to
    // "[FEATURE]". Only 3 also swaps the toolbar title and description.
    var requestType = 1
    // A developer note passed in the arguments; when it is non-empty, onViewCreated appends it to
    // the description text.
    var needMoreDetail = ""
    private var bottomSheetFrame: FrameLayout? = null
    private var bottomSheetBehaviour: BottomSheetBehavior<*>? = null
    // Both ad objects are created in onCreateView and used later by sendRequest and the ad
    // callbacks.
    private lateinit var rewardedAd: RewardedAd
    private lateinit var interstitialAd: InterstitialAd
    // Set in onAttach; it is read here instead of the nullable context.
    lateinit var attachedContext: Context
    // Set by a rewarded ad reward or by closing the interstitial; onRewardedAdClosed reads it to
    // choose between a real post and a FAILED record.
    private var isUserRewarded = false
    lateinit var ld: LocalData

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Missing arguments fall back to a sound request with no developer note.
        requestType = arguments?.getInt("type") ?: 1
        needMoreDetail = arguments?.getString(NEED_MORE_DETAIL) ?: ""
        ld = LocalData(attachedContext)
        MobileAds.initialize(context, getString(R.string.admob_id))
        rewardedAd = RewardedAd(context, getString(R.string.reward_ad_unit_id))
        interstitialAd = InterstitialAd(attachedContext)
        interstitialAd.adUnitId = attachedContext.getString(R.string.interstitial_ad_unit_id)
        logWith("RequestFragment ${arguments?.getString(NEED_MORE_DETAIL)} and $needMoreDetail", "RequestFlow")
        return inflater.inflate(R.layout.fragment_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (requestType == 3) {
            view.toolbar.title = getString(R.string.feature_request_title)
            view.request_descr.text = getString(R.string.feature_request_description)
        }
        // The note is added after the type-3 text is set, so a feature request with a note shows
        // the generic request description instead.
        if (needMoreDetail.isNotEmpty())
            view.request_descr.text = getString(R.string.request_description) +
                    " \n" + getString(R.string.dev_note_request) + " " + needMoreDetail
        // Restores any draft left from an earlier session into the field.
        view.ETrequest.setText(ld.read(REQUEST_DRAFT) ?: "", TextView.BufferType.EDITABLE)
        // Paid users get the active send icon at once. Others see the disabled icon until the
        // rewarded ad loads, so send cannot trigger an ad that is not ready.
        toggleSendIcon(ld.areAdsRemoved)
        if (!ld.areAdsRemoved)
            rewardedAd.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    toggleSendIcon(true)
                    super.onRewardedAdLoaded()
                }
            })
        view.toolbar.menu.findItem(R.id.action_send).setOnMenuItemClickListener {
            sendRequest()
            true
        }
        // Only one of the two send items is visible at a time; this one just explains that the ad
        // is still loading.
        view.toolbar.menu.findItem(R.id.action_send_disabled).setOnMenuItemClickListener {
            shortToastWith(R.string.request_ad_load, attachedContext)
            true
        }
        super.onViewCreated(view, savedInstanceState)
    }

    // Swaps which send item is visible. It dereferences view!!, so it may only run while the
    // fragment has a view.
    private fun toggleSendIcon(enabled: Boolean = false) {
        view!!.toolbar.menu.findItem(R.id.action_send_disabled).isVisible = !enabled
        view!!.toolbar.menu.findItem(R.id.action_send).isVisible = enabled
    }

    override fun onAttach(context: Context) {
        attachedContext = context
        super.onAttach(context)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // A non-null draft means text is left unsent; postWith removes it after a successful send.
        if (ld.read(REQUEST_DRAFT) != null)
            longToastWith(R.string.toast_request_draft_saved, attachedContext)
        super.onDismiss(dialog)
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        // Forces the sheet fully open when shown, instead of its collapsed peek height.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet: FrameLayout? = bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                bottomSheetFrame = bottomSheet
                bottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet)
                bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        super.setupDialog(dialog, style)
    }

    override fun onResume() {
        // The draft watcher is attached here and detached in onStop.
        view!!.ETrequest.addTextChangedListener(textChangeListener)
        super.onResume()
    }

    override fun onStop() {
        view!!.ETrequest.removeTextChangedListener(textChangeListener)
        super.onStop()
    }

    private val textChangeListener = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            // Blank text stores null, so onDismiss does not report a saved draft for whitespace.
            if (view!!.ETrequest.text.toString().isBlank())
                ld.write(REQUEST_DRAFT, null)
            else
                ld.write(REQUEST_DRAFT, view!!.ETrequest.text.toString())
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    }

    private fun sendRequest() {
        // A blank request returns silently. A request made too soon after the last one, as judged
        // by getUserRequestedRecently, is rejected with a toast.
        if (view!!.ETrequest.text.toString().isBlank())
            return
        if (getUserRequestedRecently(attachedContext)) {
            shortToastWith(R.string.flood_error, attachedContext)
            return
        }
        val firebaseDatabase = FirebaseDatabase.getInstance()
        // push() creates a child with a new unique key before anything is written; that key also
        // names the per-request messaging topic.
        val reference = firebaseDatabase.reference.child("requests").child("randommemes").push()
        if (ld.areAdsRemoved) {
            FirebaseMessaging.getInstance().subscribeToTopic("reqrandommemes")
            FirebaseMessaging.getInstance().subscribeToTopic("req${reference.key}")
            // postWith wraps this text, so the stored value looks like
            // "[SOUND][<id>][N][PAID]hello [v3]".
            postWith(reference, "[${getUniqueId(attachedContext)}][N][PAID]" + view!!.ETrequest.text)
        } else {
            longToastWith(R.string.toast_request_ad, attachedContext)
            // No write happens here for ad-supported users; posting is deferred to
            // rewardedAdCallback once the ad closes.
            rewardedAd.show(activity, rewardedAdCallback)
        }
    }

    private fun postWith(reference: DatabaseReference, request: String) {
        val isSuccessful = !request.contains("[FAILED]")
        // The draft is removed only once the write succeeds, so a failed write keeps it;
        // "[FAILED]" reports keep it because they never carry the user's text.
        reference.setValue(getRequestTypeString() + request + " [v3]").addOnCompleteListener {
            // A FAILED record that is written successfully shows no toast and keeps the draft. A
            // failed write of any kind shows the failure toast.
            if (isSuccessful && it.isSuccessful) {
                ld.remove(REQUEST_DRAFT)
                markRequestTime(attachedContext)
                shortToastWith(R.string.request_sent, attachedContext)
            } else if (!it.isSuccessful) {
                shortToastWith(R.string.request_failed, attachedContext)
            }
            // Dismisses 1400 ms after completion, whatever the outcome, so the toast appears
            // before the sheet closes.
            Handler().postDelayed({ dismiss() }, 1400)
        }
    }

    private fun getRequestTypeString(): String {
        return if (requestType == 1) "[SOUND]" else "[FEATURE]"
    }

    private val rewardedAdCallback = object : RewardedAdCallback() {
        override fun onUserEarnedReward(rewardItem: RewardItem) {
            isUserRewarded = true
        }

        // Runs whether or not the ad was watched to the end. A reward posts the request tagged AD;
        // otherwise only a FAILED record with the device id is stored, without the user's text.
        override fun onRewardedAdClosed() {
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val reference = firebaseDatabase.reference.child("requests").child("randommemes").push()
            if (isUserRewarded) {
                FirebaseMessaging.getInstance().subscribeToTopic("reqrandommemes")
                FirebaseMessaging.getInstance().subscribeToTopic("req${reference.key}")
                postWith(reference, "[${getUniqueId(attachedContext)}][N][AD]" + view!!.ETrequest.text)
            } else {
                postWith(reference, "[FAILED][${getUniqueId(attachedContext)}][Request Failed Reason closed ad]")
            }
            super.onRewardedAdClosed()
        }

        // The listener is set before loadAd, so onAdLoaded can show the interstitial as soon as it
        // arrives.
        override fun onRewardedAdFailedToShow(reason: Int) {
            //backup to show another ad
            interstitialAd.adListener = interstitialAdListener
            interstitialAd.loadAd(AdRequest.Builder().build())
            super.onRewardedAdFailedToShow(reason)
        }
    }


    // Drives the interstitial fallback: it shows the ad on load, logs a FAILED record with the
    // error code if loading fails, and posts the real request when the ad closes.
    val interstitialAdListener = object : AdListener() {
        override fun onAdLoaded() {
            interstitialAd.show()
            super.onAdLoaded()
        }

        override fun onAdFailedToLoad(reason: Int) {
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val reference = firebaseDatabase.reference.child("requests").child("randommemes").push()
            postWith(reference, "[FAILED][Interstitial Failed Reason $reason]Failed[${getUniqueId(attachedContext)}]")
            super.onAdFailedToLoad(reason)
        }

        override fun onAdClosed() {
            // Closing the interstitial counts as earning the reward. The request is posted tagged
            // iAD, with the same topic subscriptions as a paid post.
            isUserRewarded = true
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val reference = firebaseDatabase.reference.child("requests").child("randommemes").push()
            FirebaseMessaging.getInstance().subscribeToTopic("reqrandommemes")
            FirebaseMessaging.getInstance().subscribeToTopic("req${reference.key}")
            postWith(reference, "[${getUniqueId(attachedContext)}][N][iAD]" + view!!.ETrequest.text)
            super.onAdClosed()
        }
    }
}
