/*
 * Shared base activity for the soundboard screens: on creation it sets the application context,
 * the metered-network flag, the security provider, optional Cast tracking and local storage, then
 * starts a Remote Config fetch, a billing check and an in-app update check. Cast state flows into
 * the SoundBoard object through a session listener that is registered in onResume and removed in
 * onStop, and only when castEnabled is true. Sound rows call effectSelected, which either forwards
 * the effect as JSON to another activity or walks through the ringtone permission and type
 * dialogs. Rewarded ads feed rewardUser, which updates LocalData values and a Firebase counter
 * through a transaction.
 */
package dev.into.soundboard.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.ActivityCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.security.ProviderInstaller
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson

import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.ui.EffectInfo
import dev.into.soundboard.main.ui.ShareVideo
import dev.into.soundboard.main.util.FOR_INFO
import dev.into.soundboard.main.util.FOR_RINGTONE
import dev.into.soundboard.main.util.FOR_SHARE_VIDEO
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SoundBoard

import javax.net.ssl.SSLContext

/**
 * Play product ids; in this file only SKU_REMOVE_ADS and SKU_DONATE_5 are checked, and both grant
 * the remove-ads entitlement.
 */
const val SKU_REMOVE_ADS = "remove_ads"
const val SKU_DONATE_5 = "donate_5"
const val SKU_SUB_1 = "sub_1"
const val SKU_SUB_2 = "sub_2"
const val SKU_SUB_3 = "sub_3"
const val SKU_SUB_4 = "sub_4"
const val SKU_SUB_5 = "sub_5"
const val SKU_SUPPORT_10 = "support_developer_10"
const val SKU_SUPPORT_5 = "support_developer_5"
const val SKU_SUPPORT_MONTHLY = "support_dev_monthly"
/**
 * Request code passed to startUpdateFlowForResult, so the update flow's outcome comes back to
 * onActivityResult under this number.
 */
const val APP_UPDATE_REQUEST = 111


/**
 * Remote Config boolean keys, meant to be read through isEnabledWith once fetchRemoteConfig has
 * activated fetched values.
 */
const val RC_LIVEPLAY = "liveplay_enabled"
const val RC_HAS_FEATURED = "has_featured"
const val RC_ADS_ENABLED = "ads_enabled"
const val RC_TAGS = "tags_enabled"
const val RC_INTODEV_APP = "intodev_app"
const val RC_HAS_IMPORTS = "has_imports"
const val RC_REQUEST = "request_enabled"
const val RC_HAS_SUBSCRIPTION = "subscription_enabled"

/**
 * Open so each screen extends it; subclasses decide whether Cast is used by overriding
 * castEnabled.
 */
@Suppress("unused")
open class Base : AppCompatActivity() {

    /**
     * Assigned only in checkUpdatesFromGooglePlay and only on API 21+, so reading it on older
     * devices throws UninitializedPropertyAccessException.
     */
    lateinit var appUpdateManager: AppUpdateManager

    /**
     * Keeps SoundBoard.currentlyCasting in step with the Cast session: true while starting,
     * started, resuming or resumed, false on start or resume failure, suspension, ending or end.
     */
    private val sessionManagerListener: SessionManagerListener<Session> =
        object : SessionManagerListener<Session> {
            // Only a started or resumed session redraws the options menu, so menu items can
            // reflect the new casting state; the other callbacks just update the flag.
            override fun onSessionStarted(session: Session, sessionId: String) {
                SoundBoard.currentlyCasting = true
                invalidateOptionsMenu()
            }

            override fun onSessionStartFailed(session: Session, error: Int) {
                SoundBoard.currentlyCasting = false
            }

            override fun onSessionStarting(session: Session) {
                SoundBoard.currentlyCasting = true
            }

            override fun onSessionEnded(session: Session, error: Int) {
                SoundBoard.currentlyCasting = false
            }

            override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
                SoundBoard.currentlyCasting = true
                invalidateOptionsMenu()
            }

            override fun onSessionResumeFailed(session: Session, error: Int) {
                SoundBoard.currentlyCasting = false
            }

            override fun onSessionSuspended(session: Session, reason: Int) {
                SoundBoard.currentlyCasting = false
            }

            override fun onSessionEnding(session: Session) {
                SoundBoard.currentlyCasting = false
            }

            override fun onSessionResuming(session: Session, sessionId: String) {
                SoundBoard.currentlyCasting = true
            }
        }
    /**
     * Mirrored into SoundBoard.castSession in onResume and onStop so code outside the activity
     * sees the same session.
     */
    var castSession: CastSession? = null
        protected set
    lateinit var ld: LocalData
        protected set
    /**
     * Initialized only when castEnabled was true and the setup in initialSetUp did not throw;
     * otherwise reading it throws, while sessionManager just stays null.
     */
    protected lateinit var castContext: CastContext
    protected var sessionManager: SessionManager? = null
    /**
     * Read during onCreate before super.onCreate, so an override must return its value without
     * depending on state set later in onCreate.
     */
    open var castEnabled = false
    lateinit var context: Context
        protected set

    /**
     * Called when the activity is first created.
     * <p>
     * This is where you should do all of your normal static set up:
     * create views, bind data to lists, and so on. This method is
     * passed a Bundle which is the state of the activity
     * from a previous invocation of `onSaveInstanceState`.
     * <p>
     * '''Always''' followed by `onStart`.
     *
     * @param savedInstanceState if the activity is being re-initialized after
     * previously being shut down then this Bundle
     * contains the data it most recently supplied in `onSaveInstanceState`
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here: initialSetUp needs context, and ld must exist before checkForBilling
        // reads ld.areAdsRemoved. Remote Config defaults are set before the fetch so reads have
        // values even if the fetch fails.
        context = applicationContext
        checkForMeteredConnection()
        initialSetUp()
        ld = LocalData(context)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        fetchRemoteConfig()

        super.onCreate(savedInstanceState)
        createNotificationChannels(this)
        checkForBilling()
        checkUpdatesFromGooglePlay()
    }

    protected fun initialSetUp() {
        //Update security providers for GoogleApis
        try {
            // Any exception here, including one from Cast setup, is swallowed, which leaves Cast
            // uninitialized but lets the activity keep starting.
            ProviderInstaller.installIfNeeded(context)
            // setup Cast related code only if enabled
            if (castEnabled) {
                castContext = CastContext.getSharedInstance(context)
                sessionManager = castContext.sessionManager
                castSession = sessionManager?.currentCastSession
            }
        } catch (e: Exception) {
            //GoogleApi Failed
        }

        runSSLFix()

        // Hardware volume keys then adjust the music stream rather than the ringer while this
        // activity is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    private fun checkForMeteredConnection() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The flag reflects only the network active at creation; nothing in this class refreshes
        // it later.
        @Suppress("DEPRECATION")
        SoundBoard.meteredConnection = connectivityManager.isActiveNetworkMetered
    }

    /**
     * Called when you are no longer visible to the user. You will next
     * receive either&nbsp;`onRestart`, `onDestroy`, or nothing,
     * depending on later user activity.
     * <p>
     * Note that this method may never be called, in low memory situations.
     */
    override fun onStop() {
        // Clearing the session and removing the listener here pairs with onResume, which reads the
        // current session again and re-registers the listener, so callbacks are only received
        // between resume and stop.
        if (castEnabled) {
            castSession = null
            SoundBoard.castSession = castSession
            sessionManager?.removeSessionManagerListener(sessionManagerListener)
        }
        super.onStop()
    }

    override fun onResume() {
        if (castEnabled) {
            castSession = sessionManager?.currentCastSession
            SoundBoard.castSession = castSession
            sessionManager?.addSessionManagerListener(sessionManagerListener)
        }
        super.onResume()
    }

    /* Queries for existing purchases
     * Acknowledges unacknowledged purchases
     * Writes entitlements to Local Database
     */
    private fun checkForBilling() {
        //Skip where Ads are already removed
        if (ld.areAdsRemoved) return
        // lateinit lets the state listener below refer to the client that is built after this
        // declaration.
        lateinit var bClient: BillingClient

        val purchasesUpdatedListener = object : PurchasesUpdatedListener {
            override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
                //No Op
            }
        }
        bClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build()
        bClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only in-app products are queried; subscriptions such as the SKU_SUB ids are
                    // not checked here, so they do not set the entitlement.
                    val billingResult = bClient.queryPurchases(BillingClient.SkuType.INAPP)
                    val purchases = billingResult.purchasesList
                    purchases?.let {
                        for (purch in it) {
                            // Either product counts as removing ads; the flag is written under the
                            // SKU_REMOVE_ADS key in both cases, and the early return at the top
                            // skips this whole path on later launches.
                            if (purch?.sku == SKU_REMOVE_ADS || purch?.sku == SKU_DONATE_5) {
                                ld.write(SKU_REMOVE_ADS, true)
                            }
                            try {
                                // Every unacknowledged purchase is acknowledged whatever its id;
                                // an exception for one is ignored so the loop goes on to the next.
                                if (purch != null && !purch.isAcknowledged)
                                    bClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purch.purchaseToken)
                                            .build(), acknowledgePurchaseResponseListener)
                            } catch (ig: Exception) {
                                //ignore
                            }
                        }
                    }
                }

            }

            override fun onBillingServiceDisconnected() {
                //No Op
            }

        })
    }

    protected fun runSSLFix() {
        // Initialise a TLSv1.2 SSL context
        val sc = SSLContext.getInstance("TLSv1.2")
        // Null arguments mean the default key managers, trust managers and random source are used.
        sc.init(null, null, null)
        sc.createSSLEngine()
    }


    /**
     * Only logs; the result code of the acknowledgement is not inspected.
     */
    private var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener = object : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(result: BillingResult) {
            logWith("Purchase acknowledged", "BillingClientACK")
        }
    }

    /**
     * Resolves FirebaseRemoteConfig.getInstance() on every access rather than caching it.
     */
    protected val remoteConfig: FirebaseRemoteConfig
        get() = FirebaseRemoteConfig.getInstance()

    private fun fetchRemoteConfig() {
        // 14400 seconds is a four-hour cache window, so a fetch within four hours of the last one
        // returns cached values; new values take effect only after activate().
        remoteConfig.fetch(14400).addOnCompleteListener {
            if (it.isSuccessful)
                remoteConfig.activate()
        }
    }

    /**
     * The remoteConfig parameter shadows the property, so callers choose the instance; a key with
     * no value reads as false.
     */
    protected fun isEnabledWith(key: String, remoteConfig: FirebaseRemoteConfig): Boolean {
        return remoteConfig.getBoolean(key)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request code 1 matches the one promptSetAsRingtonePermission sends; only the first grant
        // result is checked because one permission is requested.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            longToastWith(R.string.ringtone_set_permission_granted, context)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The actions a sound row hands its activity: the old UI's list and the new UI's sound list
     * both come here.
     */
    open fun effectSelected(simpleEffect: SoundEffect.SimpleEffect, selectedFor: Int) {
        val effect = simpleEffect.wrapped()
        // The effect goes to the next activity as JSON in the "effect" extra.
        when (selectedFor) {
            // Info and share-video both hand over the wrapped effect serialized by Gson; the
            // receiving activity must parse the same SoundEffect shape.
            FOR_INFO -> {
                val json = Gson().toJson(effect)
                val intent = Intent(this, EffectInfo::class.java)
                intent.putExtra("effect", json)
                startActivity(intent)
            }
            FOR_RINGTONE -> {
                // On API 23+ without permission the user is asked first and must tap again after
                // granting. Below API 23, if canChangeRingtone is false, neither branch runs and
                // nothing happens.
                if (!canChangeRingtone(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    promptSetAsRingtonePermission()
                    return
                }
                if (canChangeRingtone(this))
                    promptRingtoneTypeSelection(effect)
            }
            FOR_SHARE_VIDEO -> {
                val json = Gson().toJson(effect)
                val intent = Intent(this, ShareVideo::class.java)
                intent.putExtra("effect", json)
                startActivity(intent)
            }
        }
    }

    private fun promptRingtoneTypeSelection(effect: SoundEffect) {
        val options = arrayOf(
                getString(R.string.ringtone_type_notification),
                getString(R.string.ringtone_type_ringtone),
                getString(R.string.ringtone_type_alarm)
        )
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.compactAlertDialogTheme))
                .setTitle(getString(R.string.ringtone_set_as))
                .setItems(options) { dialog, which ->
                    val ringtoneType = when (which) {
                        // The index in which matches the options order above: 0 notification, 1
                        // ringtone, anything else alarm; options[which] is then reused to name the
                        // chosen type in the toast.
                        0 -> Environment.DIRECTORY_NOTIFICATIONS
                        1 -> Environment.DIRECTORY_RINGTONES
                        else -> Environment.DIRECTORY_ALARMS
                    }
                    effect.setAsRingtone(ringtoneType, context)
                    Toast.makeText(context, String.format(getString(R.string.toast_ringtone_set), effect.name, options[which]), Toast.LENGTH_SHORT).show()
                }
                .setIcon(R.mipmap.ic_app_launcher_round)
                .setCancelable(true)
                .show()
    }

    private fun promptSetAsRingtonePermission() {
        // Not cancelable, so the user must choose Yes, which requests WRITE_EXTERNAL_STORAGE with
        // request code 1, or Cancel.
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.compactAlertDialogTheme))
                .setTitle(R.string.dialog_settings_permission_title)
                .setMessage(R.string.dialog_settings_permission_message)
                .setPositiveButton(R.string.yes) { _, _ ->
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .setIcon(R.mipmap.ic_app_launcher_round)
                .setCancelable(false)
                .show()
    }

    private fun checkUpdatesFromGooglePlay() {
        // In-app updates are only attempted on API 21+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return
        appUpdateManager = AppUpdateManagerFactory.create(context)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
            override fun onSuccess(info: AppUpdateInfo) {
                // Only an available update that allows the immediate type starts the flow; updates
                // that allow only the flexible type are ignored.
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    appUpdateManager.startUpdateFlowForResult(
                            info,
                            AppUpdateType.IMMEDIATE,
                            this@Base,
                            APP_UPDATE_REQUEST)

                }
            }
        })

    }

    // Util function to log with "flavor" when Launchpad is opened
    protected fun FirebaseAnalytics.logLaunchPad() {
        // Exceptions while logging are caught here so they do not propagate to the code opening
        // the launchpad.
        try {
            val bundle = Bundle()
            bundle.putString("flavor", "randommemes")
            logEvent("launchpad_opened", bundle)
        } catch (e: Exception) {
            //Ignore
        }
    }

    protected fun getRef(): DatabaseReference {
        val database = FirebaseDatabase.getInstance()
        val ref = database.reference.child("effects/randommemes")
        // keepSynced(true) makes the client keep this path's local copy updated even without an
        // active listener.
        ref.keepSynced(true)
        return ref
    }

    // reward user for seeing ADS  incrementing ads seen count
    protected fun rewardUser(item: RewardItem, at: adSeenAt = adSeenAt.REMOVEADSACTIVITY) {
        // Toasts appear only for the remove-ads screen; the local updates and the Firebase
        // transaction run wherever the ad was seen.
        if (at == adSeenAt.REMOVEADSACTIVITY) {
            if (ld.isFirstTimeOf("rewardedvideo")) {
                Toast.makeText(context, String.format(getString(R.string.toast_first_time_rewarded), item.amount), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, String.format(getString(R.string.toast_rewarded), item.amount), Toast.LENGTH_SHORT).show()
            }
        }
        ld.increment("as")
        // The stored value is advanced by one hour per reward unit, starting from now when nothing
        // is stored; e.g. item.amount 2 with no stored value writes now plus 7,200,000 ms, and a
        // stored value in the past is extended from that past time, not from now.
        val previousTime = ld.read("af", System.currentTimeMillis())
        ld.write("af", previousTime + (1000 * 60 * 60 * item.amount))
        val database = FirebaseDatabase.getInstance()
        val globalAdSeen = database.reference.child("stats/adwatched")
        val flavorBasedAdSeen = globalAdSeen.child("randommemes")
        // A transaction rather than a plain write, so concurrent increments from many devices are
        // not lost.
        flavorBasedAdSeen.runTransaction(adSeenTransaction)
    }

    private val adSeenTransaction = object : Transaction.Handler {
        // Completion is ignored, so a failed or aborted increment is neither retried nor reported.
        override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {

        }

        override fun doTransaction(mutableData: MutableData): Transaction.Result {
            // A missing node counts as 0, so the first ad seen writes 1; an existing value is cast
            // to Long, as Firebase returns whole numbers as Long.
            val count: Long = if (mutableData.value != null) {
                mutableData.value as Long
            } else {
                0
            }
            mutableData.value = count + 1
            return Transaction.success(mutableData)
        }
    }

    /**
     * With the default REMOVEADSACTIVITY, rewardUser shows the reward toasts; REQUESTSOUNDACTIVITY
     * skips them.
     */
    enum class adSeenAt {
        REMOVEADSACTIVITY,
        REQUESTSOUNDACTIVITY
    }

}
