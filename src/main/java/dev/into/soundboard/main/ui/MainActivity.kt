/*
 * Hosts the sound list screen. loadEffects clears the shared list and hands an
 * EffectsLoadedHandler to the data source; the drawer, search box, tag strip, connectivity
 * receiver and activity results all pick a filter and call it, mostly storing its return in the
 * companion's selected. play(position) brings a row into view and sends PAYLOAD_SELECTED to the
 * list adapter, and the random, continuous, by-name and remote live-play paths all end there. The
 * floating button switches between random play, continuous play and starting a FileStitch merge.
 * onStart and onStop attach and detach the session and live-play listeners and the connectivity
 * receiver in pairs.
 */
package dev.into.soundboard.main.ui

import android.app.Activity
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.RC_LIVEPLAY
import dev.into.soundboard.main.RC_REQUEST
import dev.into.soundboard.main.RC_TAGS
import dev.into.soundboard.main.SettingsActivity
import dev.into.soundboard.main.adapter.PAYLOAD_SELECTED
import dev.into.soundboard.main.adapter.PAYLOAD_UNSELECTED
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.adapter.TAG
import dev.into.soundboard.main.adapter.TAGS
import dev.into.soundboard.main.isDeviceTV
import dev.into.soundboard.main.isInternetAvailable
import dev.into.soundboard.main.isNotInstalledWith
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.longToastWith
import dev.into.soundboard.main.shortToastWith
import dev.into.soundboard.main.model.IntoDevDataSource
import dev.into.soundboard.main.model.ListItem.EffectListFilter
import dev.into.soundboard.main.model.ListItem.EffectListFilter.*
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.services.ACTION_LOAD
import dev.into.soundboard.main.services.FileBatchDownload
import dev.into.soundboard.main.services.FileStitch
import dev.into.soundboard.main.services.LOAD_DOWNLOADED
import dev.into.soundboard.main.util.APP_OPENED
import dev.into.soundboard.main.util.LOADED_ALL_EFFECTS
import dev.into.soundboard.main.util.MergingListener
import dev.into.soundboard.main.util.SHOW_LIVE_PLAY_PROMPT
import dev.into.soundboard.main.util.SelectionListener
import dev.into.soundboard.main.util.SoundBoard
import kotlinx.android.synthetic.main.activity_main.*
import java.util.Random
import kotlin.math.abs

/**
 * Request codes for startActivityForResult; onActivityResult branches on them, and
 * REWARDED_AD_ACTIVITY is also used by the remove-ads snackbar action.
 */
const val REQUEST_SOUND_CLIP = 1
const val REWARDED_AD_ACTIVITY = 2
const val REQUEST_FEATURE = 3

class MainActivity : Base(), NavigationView.OnNavigationItemSelectedListener, SelectionListener {

    /**
     * Rows of the main list, of mixed types: SoundEffect and SoundEffect.Live entries, the strings
     * "stats" and "ad", and any announcements or merged files the handler adds.
     * EffectsLoadedHandler refills this object in place, and the continuous-play and by-name
     * threads read it off the main thread.
     */
    val list = mutableListOf<Any>()

    /**
     * Backs the tag adapter; loadTags refills it, and tagSelected looks up a tag's row in it.
     */
    private val tagList = mutableListOf<Any>()
    /**
     * The row most recently passed to play; the scroll listeners read it after a scroll settles,
     * to mark that row.
     */
    var selectedPosition: Int = 0
    lateinit var interstitialAd: InterstitialAd
    /**
     * Session count from currentSessionsListener; the live-play menu item needs more than one.
     */
    private var currentSessions = 0
    lateinit var scrollListener: RecyclerView.OnScrollListener
    lateinit var layoutManager: GridLayoutManager
    /**
     * Set while continuous play runs; the polling thread checks it every second and exits once it
     * is false.
     */
    var nowPlaying = false
    /**
     * Starts as an empty adapter that loadEffects installs while loading; the search branch
     * replaces it with one over the filtered rows.
     */
    var soundListAdapter = SoundListAdapter(mutableListOf())
    /**
     * Time of the last remote play accepted by lastPlayedListener; events within 3 s of it are
     * ignored.
     */
    private var lastPlayTime: Long = 0
    enum class ContinuousPlayState {
        IDLE, PLAYING
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialSetUp()
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        dataSource = IntoDevDataSource()
        setUpLayoutManager()
        setUpNavigationDrawer()
        MobileAds.initialize(context, getString(R.string.admob_id))
        // The interstitial is only configured here; onPostResume loads it, and
        // downloadSelectedList shows it once it has loaded.
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = context.getString(R.string.interstitial_ad_unit_id)
        if (isDeviceTV(this)) {
            findViewById<FloatingActionButton>(R.id.randomFab).visibility = View.GONE
        }

        // This must follow the data source, layout manager and drawer setup, because loadEffects
        // sets the layout manager, changes nav_view and calls the data source.
        initializeList()
        // The tag strip loads at startup unless the setting is off; the setting defaults to on.
        if(ld.read(R.string.show_tags_at_startup, true)){
            loadTags(findViewById(R.id.tagsContainer))
        }

        rewardedAdPromote()

    }

    /**
     * An ACTION_LOAD extra of "merged" opens MERGED, LOAD_DOWNLOADED opens DOWNLOADED, and any
     * other value opens NEW. Without the extra, the startup list from settings is used. In every
     * case selected takes loadEffects' result, which is ALL while live play is on.
     */
    private fun initializeList(){
        intent.extras?.getString(ACTION_LOAD)?.let {
            selected = when(it) {
                "merged" -> loadEffects(EffectListFilter.MERGED)
                LOAD_DOWNLOADED -> loadEffects(EffectListFilter.DOWNLOADED)
                else -> loadEffects(EffectListFilter.NEW)
            }
        }
        if(intent.extras?.getString(ACTION_LOAD) == null){
            selected =  loadEffects(getStartUpList())
        }
    }

    /**
     * The column setting is stored as a string: "2" gives 2 columns. A value that fails to parse,
     * or any exception while reading it, gives 1. A TV always gets 4.
     */
    private fun setUpLayoutManager() {
        val columns = try {
            ld.read(R.string.columns, "1").toInt()
        } catch (e: Exception) {
            1
        }
        val adjustedColumns = when {
            isDeviceTV(context) -> 4
            else -> columns
        }

        layoutManager = GridLayoutManager(context, adjustedColumns)
    }

    private fun rewardedAdPromote() {
        if (!adsEnabled)
            return
        // Apart from the ads-off case, this returns in about 70% of launches: nextInt(100) gives 0
        // to 99, so only the 30 values from 70 to 99 go on.
        if (Random().nextInt(100) < 70)
            return

        // The snackbar appears 1.5 s later. Its action opens RemoveAds for a result, and an OK
        // result reloads the ALL list in onActivityResult.
        val snack = Snackbar.make(coordinator, getString(R.string.snack_remove_ads), Snackbar.LENGTH_LONG)
        snack.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
        snack.setActionTextColor(Color.YELLOW)
        snack.setAction(getString(R.string.snack_action_remove_ads)) {
            startActivityForResult(Intent(this, RemoveAds::class.java), REWARDED_AD_ACTIVITY)
        }
        randomFab.postDelayed({ snack.show() }, 1500)
    }

    private fun setUpNavigationDrawer() {
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )

        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        toggle.isDrawerSlideAnimationEnabled = false
        nav_view.setNavigationItemSelectedListener(this)
        // The request-sound and tags items follow remote config; the shared, requested and
        // recently added items follow settings that default to shown.
        nav_view.menu.findItem(R.id.nav_request_sound)
                .isVisible = isEnabledWith(RC_REQUEST, remoteConfig)
        nav_view.menu.findItem(R.id.nav_tagged)
                .isVisible = isEnabledWith(RC_TAGS, remoteConfig)
        nav_view.menu.findItem(R.id.nav_shared)
                .isVisible = ld.read(R.string.show_shared, true)
        nav_view.menu.findItem(R.id.nav_requested)
                .isVisible = ld.read(R.string.show_requested, true)
        nav_view.menu.findItem(R.id.nav_recently_added)
                .isVisible = ld.read(R.string.show_recently_added, true)

        // Tints the merging spinner with colorSelecting; the ?. skips this when findViewById
        // returns null.
        findViewById<ProgressBar>(R.id.mergingProgress)?.apply {
            indeterminateDrawable?.setColorFilter(ContextCompat.getColor(
                    this@MainActivity.context, R.color.colorSelecting), PorterDuff.Mode.MULTIPLY)
        }

        // The icon follows the play-mode setting until swapFabIcon changes it for merge mode.
        randomFab.setImageDrawable(tintedWith(getDefaultFabIcon(), android.R.color.white))
        randomFab.setOnClickListener {
            // Merge mode comes before the play setting. With the setting on, a tap starts or stops
            // continuous play; otherwise it plays one random sound row.
            when {
                mergeModeEnabled -> mergeFiles()
                ld.read(R.string.play_random_or_cont, false) -> continuouslyPlay()
                else -> {
                    // An empty list, or one with no sound rows, makes the button do nothing.
                    val rand = randomSoundPosition() ?: return@setOnClickListener
                    play(rand)
                }
            }
        }
    }

    /**
     * Toggles continuous play. Starting sets nowPlaying, shows the spinner and starts a thread
     * that, once a second, plays a random row only when the player is idle. Stopping clears the
     * flag, hides the spinner and pauses the player; the thread ends after its current sleep.
     */
    private fun continuouslyPlay() {
        if(!nowPlaying) {
            nowPlaying = true
            mergingProgress.visibility = View.VISIBLE
            // keeps picking a random sound whenever the player is idle
            val helper = Runnable {
                while (nowPlaying) {
                    val rand = randomSoundPosition()
                    // With no sound rows, an idle player just waits another second.
                    if (!SoundBoard.player().isPlaying() && rand != null) {
                        // play changes views, so it is posted to the UI thread.
                        runOnUiThread { play(rand) }
                    }
                    Thread.sleep(1000)
                }
            }
            Thread(helper).start()
        } else {
            nowPlaying = false
            mergingProgress.visibility = View.GONE
            SoundBoard.player.pause()
        }
    }

    /**
     * A random row that holds a sound, or null when there is none; the stats, ad and announcement
     * rows play nothing.
     */
    private fun randomSoundPosition(): Int? {
        // Example: for ["stats", s1, "ad", s2] the candidates are [1, 3], and either one is
        // returned with equal chance.
        val sounds = list.indices.filter { list[it] is SoundEffect || list[it] is SoundEffect.Live }
        if (sounds.isEmpty()) return null
        return sounds[Random().nextInt(sounds.size)]
    }

    /**
     * Starts the FileStitch service and gives it mergingListener through a static field. The
     * button stays disabled and the spinner stays shown until finishedMerging runs, or until
     * onResume finds no merge in progress.
     */
    private fun mergeFiles() {
        longToastWith(R.string.toast_started_merging, context)
        val serviceIntent = Intent(this, FileStitch::class.java)
        startService(serviceIntent)
        mergingProgress.visibility = View.VISIBLE
        randomFab.isEnabled = false
        FileStitch.mergingListener = mergingListener
    }

    /**
     * On completion, leaves merge mode, restores the button icon, shows the MERGED list, detaches
     * itself from FileStitch, hides the spinner and enables the button again.
     */
    private val mergingListener = object: MergingListener {
        override fun finishedMerging() {
            mergeModeEnabled = false
            swapFabIcon()
            loadEffects(EffectListFilter.MERGED)
            FileStitch.mergingListener = null
            mergingProgress.visibility = View.GONE
            randomFab.isEnabled = true
        }
    }

    /**
     * Hands out the same listener instance that mergeFiles and onResume register.
     */
    fun getMergingListener(): MergingListener {
        return mergingListener
    }

    /**
     * Shows the bar and the button at once. After delay ms (500 by default, 1000 from the drawer)
     * it hides the bar and runs the work on the UI thread.
     */
    private fun delayedProgress(bar: ProgressBar, delay: Long = 500, doWork: () -> Unit) {
        bar.visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.randomFab).show()
        bar.postDelayed({
            bar.visibility = View.GONE
            doWork()
        }, delay)
    }

    override fun tagSelected(tag: String) {
        // With the strip shown, every tag chip is first sent PAYLOAD_UNSELECTED, and then the
        // chosen one is sent PAYLOAD_SELECTED.
        if(tagsContainer.visibility == View.VISIBLE) {
            val index = tagList.indexOf(tag)
            (tagsContainer.adapter as SoundListAdapter).notifyItemRangeChanged(0, tagList.size, PAYLOAD_UNSELECTED)
            (tagsContainer.adapter as SoundListAdapter).notifyItemChanged(index, PAYLOAD_SELECTED)
        }
        // The query is not blank, so this filters the rows already in list by the tag instead of
        // fetching again.
        delayedProgress(mergingProgress) {
            loadEffects(ALL, tag)
        }
    }


    /**
     * Builds the one-shot listener that play adds before a smooth scroll; onStart builds a new one
     * each time the activity starts.
     */
    private fun initScrollListener() {
        // highlights the selected sound once a smooth scroll towards it has finished
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Removing itself keeps later scrolls from marking the row again.
                    recyclerView.removeOnScrollListener(this)
                    recyclerView.adapter?.notifyItemChanged(selectedPosition, PAYLOAD_SELECTED)
                }
            }
        }
    }

    /**
     * Returning true takes every touch for the list itself, so rows cannot be tapped while live
     * play is on or while the merging spinner shows.
     */
    private fun interceptRecyclerViewTouch() {
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (SoundBoard.livePlayEnabled)
                    return true
                if (mergingProgress.visibility == View.VISIBLE)
                    return true
                return super.onInterceptTouchEvent(rv, e)
            }
        })
    }

    /**
     * Companion state outlives any single activity instance: selected is the current filter and
     * mergeModeEnabled the merge mode, and selectedForMerging points at
     * SoundBoard.selectedEffects.
     */
    companion object {
        var selected = ALL
        var mergeModeEnabled = false
        val selectedForMerging = SoundBoard.selectedEffects
    }

    override fun onPostResume() {
        // About 1.2 s after resuming, shows the more-options hint when isFirstTimeOf allows it,
        // and resets the direct-share app to "all" if the chosen app is not installed.
        Handler(Looper.getMainLooper()).postDelayed({
            if (ld.isFirstTimeOf("options_info")) {
                Toast.makeText(context, getString(R.string.toast_more_options), Toast.LENGTH_LONG).show()
            }
            val shareApp = ld.read(R.string.share_apps, "all")
            if (shareApp != "all" && shareApp.isNotInstalledWith(context)) {
                Toast.makeText(context, getString(R.string.toast_app_direct_share_not_installed), Toast.LENGTH_LONG).show()
                ld.default.edit().putString(getString(R.string.share_apps), "all").apply()
            }
        }, 1200)
        // Online resumes count toward the rating prompts; offline resumes switch to the DOWNLOADED
        // list.
        if (isInternetAvailable(this)) {
            promptGooglePlayRating()
        } else {
            Toast.makeText(context, getString(R.string.toast_no_connection), Toast.LENGTH_SHORT).show()
            selected = loadEffects(DOWNLOADED)
        }
        // Shows the merged item once any merged file exists.
        if (ld.listOfMergedFiles.isNotEmpty()) {
            nav_view.menu.findItem(R.id.nav_merged).isVisible = true
        }
        interceptRecyclerViewTouch()
        interstitialAd.loadAd(AdRequest.Builder().build())
        super.onPostResume()
    }

    /**
     * Brings the row into view and marks it through the adapter. An off-screen row more than 100
     * positions from the first visible one is jumped to and marked after 150 ms. A nearer one gets
     * a smooth scroll whose listener marks it once the scroll is idle. A visible row is marked at
     * once.
     */
    fun play(position: Int) {
        selectedPosition = position
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        // Example: with rows 10 to 20 visible, position 150 is 140 away and jumps, position 50 is
        // 40 away and scrolls smoothly, and position 15 is marked directly.
        if (firstVisiblePosition > selectedPosition || lastVisiblePosition < selectedPosition) {
            if (abs(selectedPosition - firstVisiblePosition) > 100) {
                recyclerView.scrollToPosition(selectedPosition)
                recyclerView.postDelayed({
                    recyclerView.adapter?.notifyItemChanged(selectedPosition, PAYLOAD_SELECTED)
                }, 150)
            } else {
                // scrollListener is lateinit and assigned in onStart; using it before then throws.
                recyclerView.addOnScrollListener(scrollListener)
                recyclerView.smoothScrollToPosition(selectedPosition)
            }
        } else {
            recyclerView.adapter?.notifyItemChanged(selectedPosition, PAYLOAD_SELECTED)
        }
    }

    private fun play(name: String) {
        // looks up the effect by name off the main thread, then plays it
        val playRunnable = Runnable {
            // Only plain SoundEffect rows are searched, and a name with no match plays nothing.
            val position = list.indexOfFirst { it is SoundEffect && it.name == name }
            if (position != -1) {
                runOnUiThread { play(position) }
            }
        }
        val thread = Thread(playRunnable)
        thread.start()
    }

    /**
     * Fetches tags into tagList and shows them in either the horizontal strip or the main list,
     * depending on the target view. An empty result clears tagList and leaves both views as they
     * were.
     */
    private fun loadTags(to: RecyclerView = recyclerView) {
        dataSource.tags {
            tagList.clear()
            tagList.addAll(it)
            if (it.isEmpty()) return@tags
            to.visibility = View.VISIBLE
            if (to == findViewById<RecyclerView>(R.id.tagsContainer)) {
                findViewById<RecyclerView>(R.id.tagsContainer).layoutManager = LinearLayoutManager(
                        context, LinearLayoutManager.HORIZONTAL, false)
                // The strip keeps only String tags, in natural String order where capitals sort
                // first: ["rock", "Alarm", "beep"] becomes ["Alarm", "beep", "rock"].
                tagList.filterIsInstance<String>().toMutableList().let {
                    tagList.clear()
                    tagList.addAll(it.sortedBy { it })
                }
            } else {
                // In the main list, the subtitle names tags and the strip is hidden.
                toolbar.subtitle = getString(R.string.tags)
                findViewById<RecyclerView>(R.id.tagsContainer).visibility = View.GONE
            }

            to.adapter = SoundListAdapter(tagList, castSession).apply {
                listener = this@MainActivity
                // TAG mode is for the main list and TAGS is for the tag strip.
                tagMode = if (to == recyclerView) TAG else TAGS
            }
        }
    }

    override var castEnabled = true
    /**
     * Live play overrides everything. Otherwise a non-empty customTitle wins, and an empty one
     * gives the filter's name, or "" for a filter not listed.
     */
    fun titleForStatusWith(filter: EffectListFilter, customTitle: String) : String{
        var title = customTitle
        if (SoundBoard.livePlayEnabled) {
            title = getString(R.string.toolbar_subtitle_live_play)
        } else if (title.isEmpty()) {
            title = when (filter) {
                ALL -> getString(R.string.all)
                DOWNLOADED -> getString(R.string.downloaded)
                STARRED -> getString(R.string.starred)
                SHARED -> getString(R.string.shared)
                REQUESTED -> getString(R.string.requested)
                MERGED -> getString(R.string.merged)
                NEW -> getString(R.string.recently_added)
                HOT -> getString(R.string.most_played)
                TAGGED -> getString(R.string.tags)
                else -> ""
            }
        }
        return title
    }

    /**
     * Assigned in onCreate before initializeList, which makes the first loadEffects call.
     */
    lateinit var dataSource: IntoDevDataSource

    /**
     * Lets handleDisabledAds show its toast at most once per activity instance.
     */
    var disabledAdsToastNotShown = true

    /**
     * Takes one of two paths. A blank query reloads from the data source and returns the filter it
     * used, which callers store in selected. A non-blank query filters the rows already loaded and
     * returns selected unchanged, so the active filter is kept.
     */
    private fun loadEffects(filter: EffectListFilter = selected,
                            query: String = ""): EffectListFilter {
        // The download item is hidden on the DOWNLOADED and SHARED lists.
        nav_view.menu.findItem(R.id.nav_download).isVisible = filter != DOWNLOADED && filter != SHARED
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        var pickedFilter = filter

        // A whitespace-only query such as "  " counts as blank, and clearing the search box sends
        // "", so both reload the full list from the data source.
        if (query.isBlank()) {
            if (SoundBoard.livePlayEnabled) {
                pickedFilter = ALL
            }

            // marks the first load as seen
            val firstTimeLoad = ld.isFirstTimeOf(LOADED_ALL_EFFECTS)
            // Clearing the list and showing the empty view leaves a placeholder until
            // EffectsLoadedHandler fills the list and installs its own adapter.
            list.clear()
            recyclerView.adapter = soundListAdapter
            showEmptyView()
            // The handler uses the subtitle of pickedFilter, which may differ from the requested
            // filter when live play forces ALL.
            dataSource.effects(EffectsLoadedHandler(this, pickedFilter, firstTimeLoad, query))
            return pickedFilter
        } else {
            // Names and tags match ignoring case, and only SoundEffect entries survive the filter.
            // The result is a new list, so `list` stays complete for the next search.
            val filtered = list.asSequence()
                    .filter { it is SoundEffect }
                    .filter { (it as SoundEffect).contains(query) }
                    .toMutableList()
            soundListAdapter = SoundListAdapter(filtered, castSession).apply {
                listener = this@MainActivity
            }
            recyclerView.adapter = soundListAdapter

            return selected
        }
    }


    /**
     * With ads removed, the flag is cleared before the check, so no toast shows. Otherwise the
     * low-battery toast appears on the first call only.
     */
    fun handleDisabledAds() {
        if (ld.areAdsRemoved) {
            disabledAdsToastNotShown = false
        }
        if (disabledAdsToastNotShown) {
            if (ld.areAdsRemoved) {
                shortToastWith(R.string.toast_ad_free_enabled, context)
            } else {
                longToastWith(R.string.toast_low_bat, context)
            }
        }
        disabledAdsToastNotShown = false
    }

    /**
     * Read fresh on every access. It is false when ads were removed, or, on API 21 and later, when
     * the battery is below 10% (9 gives false, 10 gives true). Older devices only check removal.
     */
    val adsEnabled: Boolean
        get() {
            if (ld.areAdsRemoved)
                return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                if (batLevel < 10)
                    return false
            }
            return true
        }

    /**
     * Skips the first broadcast after each registration; onStart sets this back to true just
     * before register.
     */
    var ignoreFirstCheck = true

    /**
     * On a later connectivity change, regaining a connection while on DOWNLOADED switches to ALL,
     * and losing it switches to DOWNLOADED. Any exception is printed and that change is dropped.
     */
    private var connectivityCheck: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ignoreFirstCheck) {
                ignoreFirstCheck = false
                return
            }
            try {
                if (isInternetAvailable(this@MainActivity)) {
                    if (selected == DOWNLOADED) {
                        selected = loadEffects(ALL)
                        Toast.makeText(context, getString(R.string.toast_network_restored), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, getString(R.string.toast_no_connection), Toast.LENGTH_SHORT).show()
                    selected = loadEffects(DOWNLOADED)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    fun hideEmptyView() {
        // The random button stays hidden on TV.
        if (!isDeviceTV(this))
            randomFab.show()
        emptyViewImage.visibility = View.GONE
        emptyViewMessage.visibility = View.GONE
    }

    /**
     * The icon and message follow the companion's selected at call time, not the filter being
     * loaded; REQUESTED, MERGED, HOT and TAGGED share the last case.
     */
    fun showEmptyView() {
        randomFab.hide()
        mergingProgress.visibility = View.GONE
        emptyViewImage.visibility = View.VISIBLE
        emptyViewMessage.visibility = View.VISIBLE
        val (drawableRes, message) = when(selected) {
            ALL -> R.drawable.ic_cloud_download_black_24dp to
                    getString(R.string.empty_view_loading_from_server)
            STARRED -> R.drawable.ic_star_border_black_24dp to
                    getString(R.string.empty_view_starred)
            DOWNLOADED -> R.drawable.ic_offline_pin_black_24dp to
                    getString(R.string.empty_view_downloaded)
            SHARED -> R.drawable.ic_menu_share to
                    getString(R.string.empty_view_shared)
            NEW -> R.drawable.ic_new_24dp to
                    getString(R.string.empty_view_recently_added)
            else -> R.drawable.ic_room_service_black_24dp to "No request has been made"
        }

        findViewById<ImageView>(R.id.emptyViewImage)
                .setImageDrawable(tintedWith(drawableRes, R.color.colorAccent))
        findViewById<TextView>(R.id.emptyViewMessage).text = message
    }

    /**
     * Names the current filter in the download prompt's message.
     */
    private fun getSelectedList(): String =
            when (selected) {
                STARRED -> getString(R.string.starred)
                SHARED -> getString(R.string.shared)
                DOWNLOADED -> getString(R.string.downloaded)
                ALL -> getString(R.string.all)
                REQUESTED -> getString(R.string.requested)
                MERGED -> getString(R.string.merged)
                NEW -> getString(R.string.recently_added)
                HOT -> getString(R.string.most_played)
                TAGGED -> getString(R.string.tags)
                else -> ""
            }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Text typed into the search view drives loadEffects through queryTextListener; the cast
     * button is not added on TV.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.search).actionView as SearchView

        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.queryHint = getString(R.string.search_hint)
        searchView.setOnQueryTextListener(queryTextListener)
        if (!isDeviceTV(this)) CastButtonFactory.setUpMediaRouteButton(this, menu,
                R.id.media_route_menu_item)
        return true
    }

    /**
     * Each keystroke filters the loaded rows, and clearing the text reloads them. Returning false
     * from both callbacks keeps the SearchView's default handling.
     */
    private val queryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String?): Boolean {
            newText?.let {
                loadEffects(query = it)
            }
            return false
        }

        override fun onQueryTextSubmit(query: String?): Boolean = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // This only switches the mode and the button icon; nothing is merged until the button
            // is tapped.
            R.id.action_merge_audio -> {
                mergeModeEnabled = !mergeModeEnabled
                swapFabIcon()
            }
            R.id.action_live_play -> {
                promptLivePlay()
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Sets the icon for the current mode, then hides the button and shows it again 300 ms later.
     */
    private fun swapFabIcon() {
        val icon = if (mergeModeEnabled) R.drawable.ic_merge_type_black_24dp
        else getDefaultFabIcon()
        randomFab.setImageDrawable(tintedWith(icon, android.R.color.white))
        randomFab.hide()
        randomFab.postDelayed({
            randomFab.show()
        }, 300)
    }

    /**
     * A play icon when the setting asks for continuous play, dice when it asks for random play.
     */
    private fun getDefaultFabIcon(): Int = if (ld.read(R.string.play_random_or_cont, false))
        R.drawable.ic_play_circle_outline_black_24dp else R.drawable.ic_dices

    /**
     * Merge is offered only on the DOWNLOADED list. Live play needs the remote flag, plus either
     * another open session or live play already on, so that it can still be stopped.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.action_merge_audio)?.isVisible = selected == DOWNLOADED

        menu?.findItem(R.id.action_live_play)?.isVisible = isEnabledWith(
                RC_LIVEPLAY, remoteConfig) && (currentSessions > 1 || SoundBoard.livePlayEnabled)

        val liveText = if (SoundBoard.livePlayEnabled) getString(R.string.menu_live_play_stop)
        else getString(R.string.menu_live_play)

        val mergeText = if (mergeModeEnabled) getString(R.string.menu_stop_merging)
        else getString(R.string.menu_merge_audio)


        menu?.findItem(R.id.action_live_play)?.setTitle(liveText)
        menu?.findItem(R.id.action_merge_audio)?.setTitle(mergeText)

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * On OK, a sent request shows a toast and a rewarded ad reloads ALL. On CANCELED from either
     * request screen, a failure toast shows, then the draft-saved toast 2 s later.
     * RESULT_FIRST_USER shows the draft-saved toast for any request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode == Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_SOUND_CLIP -> shortToastWith(R.string.request_sent, context)
                    REWARDED_AD_ACTIVITY -> loadEffects(ALL)
                    REQUEST_FEATURE -> shortToastWith(R.string.request_sent, context)
                }
            }
            resultCode == Activity.RESULT_CANCELED -> {
                if (requestCode == REQUEST_SOUND_CLIP || requestCode == REQUEST_FEATURE) {
                    shortToastWith(R.string.request_failed, context)
                    Handler(Looper.getMainLooper()).postDelayed({
                        longToastWith(R.string.toast_request_draft_saved, context)
                    }, 2000)
                }
            }
            resultCode == Activity.RESULT_FIRST_USER -> {
                longToastWith(R.string.toast_request_draft_saved, context)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Action items open screens, tags or the download prompt. Every other item sets selected
     * first, then loads it after 1 s of progress, and an unknown id means ALL. The drawer closes
     * in every case.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_request_feature -> {
                startActivityForResult(Intent(this, RequestFeature::class.java), REQUEST_FEATURE)
            }
            R.id.nav_request_sound -> {
                startActivityForResult(Intent(this, RequestSound::class.java), REQUEST_SOUND_CLIP)
            }
            R.id.nav_launchpad -> {
                startActivity(Intent(this, LaunchPad::class.java))
            }
            R.id.nav_tagged -> {
                // Shows the tags in the main list rather than in the strip.
                loadTags()
            }
            R.id.nav_download -> promptDownload()
            R.id.action_remove_ads -> startActivity(Intent(this, RemoveAds::class.java))
            else -> {
                selected = when (item.itemId) {
                    R.id.nav_all -> ALL
                    R.id.nav_shared -> SHARED
                    R.id.nav_requested -> REQUESTED
                    R.id.nav_offline -> DOWNLOADED
                    R.id.nav_merged -> MERGED
                    R.id.nav_starred -> STARRED
                    R.id.nav_hot -> EffectListFilter.HOT
                    R.id.nav_recently_added -> NEW
                    else -> EffectListFilter.ALL
                }
                delayedProgress(mergingProgress, 1000) {
                    loadEffects(selected)
                }
            }
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Marks this session as open: the sessions listener starts counting, and sessionRef gets the
     * current time. ignoreFirstCheck is reset before the receiver is registered, so its first
     * broadcast is skipped.
     */
    override fun onStart() {
        dataSource.sessionsRef.addValueEventListener(currentSessionsListener)
        dataSource.sessionRef.setValue(System.currentTimeMillis())
        ignoreFirstCheck = true
        register(connectivityCheck)
        initScrollListener()
        super.onStart()
    }

    /**
     * Undoes onStart. It also turns live play off, clears the keep-screen-on flag, and drops the
     * last-played and merge listeners.
     */
    override fun onStop() {
        dataSource.sessionsRef.removeEventListener(currentSessionsListener)
        dataSource.sessionRef.removeValue()
        SoundBoard.livePlayEnabled = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        dataSource.lastPlayedRef.removeEventListener(lastPlayedListener)
        unregister(connectivityCheck)
        FileStitch.mergingListener = null
        super.onStop()
    }

    override fun onDestroy() {
        dataSource.sessionRef.removeValue()
        super.onDestroy()
    }

    override fun onResume() {
        // Restores merge mode from the service state, since mergeModeEnabled and the listener may
        // be stale after the activity was away.
        if(FileStitch.onGoingMerge) {
            FileStitch.mergingListener = mergingListener
            mergeModeEnabled = true
            swapFabIcon()
            mergingProgress.visibility = View.VISIBLE
        } else {
            FileStitch.mergingListener = null
            mergeModeEnabled = false
            swapFabIcon()
            mergingProgress.visibility = View.GONE
            // Only this branch enables the button again, so during a merge it stays as mergeFiles
            // left it.
            randomFab.isEnabled = true
        }
        super.onResume()
    }

    /**
     * If live play is on, it is stopped without asking. Otherwise the dialog shows while the
     * setting allows it: "don't show again" clears the setting and starts live play, and cancel
     * only closes the dialog.
     */
    private fun promptLivePlay() {
        if(SoundBoard.livePlayEnabled) {
            toggleLivePlay()
            return
        }
        if (ld.read(SHOW_LIVE_PLAY_PROMPT, true)) {
            AlertDialog.Builder(ContextThemeWrapper(this, R.style.compactAlertDialogTheme))
                    .setTitle(R.string.alert_dialog_lto_title)
                    .setMessage(R.string.alert_dialog_lto_message)
                    .setPositiveButton(R.string.yes) { _, _ -> toggleLivePlay() }
                    .setNeutralButton(R.string.dont_show_again) { dialog, _ ->
                        ld.write(SHOW_LIVE_PLAY_PROMPT, false)
                        toggleLivePlay()
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .setIcon(R.mipmap.ic_app_launcher_round)
                    .setCancelable(false)
                    .show()
        } else {
            toggleLivePlay()
        }
    }

    /**
     * childrenCount is the number of open sessions. The menu is refreshed only when the count is
     * above one and the remote flag is on; other counts are stored and take effect the next time
     * the menu is prepared.
     */
    private val currentSessionsListener = object : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {}
        override fun onDataChange(snap: DataSnapshot) {
            val count = snap.childrenCount
            currentSessions = count.toInt()
            if (isEnabledWith(RC_LIVEPLAY, remoteConfig) && count > 1
                    ) {
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Plays what another session played, unless this device is playing, the event comes from this
     * session, less than 3 s have passed since the last accepted event, or the event is 60 s or
     * more old.
     */
    private val lastPlayedListener = object : ValueEventListener {

        override fun onCancelled(error: DatabaseError) {
        }

        override fun onDataChange(snap: DataSnapshot) {
            if(SoundBoard.player().isPlaying()) return
            val session = snap.child("session").getValue(String::class.java) ?: "undefined"
            if(session == SoundBoard.sessionId()) return
            val currentTime = System.currentTimeMillis()
            // lastPlayTime moves before the age check, so an old event also starts the 3 s window.
            if(currentTime < lastPlayTime + 3000) return
            lastPlayTime = currentTime
            val time = snap.child("time").getValue(Long::class.java) ?: 0L
            // Example: a time of now - 45,000 plays and now - 70,000 does not; a missing time
            // reads as 0 and never plays.
            if(currentTime < time + 60_000) {
                val playing = snap.child("playing").getValue(String::class.java) ?: "undefined"
                // A missing name becomes "undefined", which play(name) looks up like any other
                // name.
                play(playing)
            }
        }
    }

    /**
     * The Firebase listener and the keep-screen-on flag switch at once, but
     * SoundBoard.livePlayEnabled flips only 3 s later. The list then reloads with selected, which
     * loadEffects turns into ALL while live play is on, and the menu is rebuilt.
     */
    private fun toggleLivePlay() {
        if(!SoundBoard.livePlayEnabled) {
            dataSource.lastPlayedRef.addValueEventListener(lastPlayedListener)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            dataSource.lastPlayedRef.removeEventListener(lastPlayedListener)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        Handler(Looper.getMainLooper()).postDelayed({
            // This subtitle shows until the reload's handler writes its own.
            toolbar.subtitle = getString(R.string.toolbar_subtitle_live_play)
            SoundBoard.livePlayEnabled = !SoundBoard.livePlayEnabled
            loadEffects()
            invalidateOptionsMenu()
            if (SoundBoard.livePlayEnabled) {
                Toast.makeText(context, getString(R.string.toast_liveplay_screen_timeout)
                        , Toast.LENGTH_LONG).show()
            }
        }, 3000)
    }

    private fun promptDownload() {
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.compactAlertDialogTheme))
                .setTitle(R.string.download_selected_list)
                .setMessage(getString(R.string.download_alert_message) + "(" + getSelectedList() + ")?")
                .setPositiveButton(R.string.download) { _, _ -> downloadSelectedList() }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .setIcon(R.mipmap.ic_app_launcher_round)
                .setCancelable(false)
                .show()
    }

    /**
     * Shows the interstitial if it has loaded and ads were not removed, then queues every plain
     * SoundEffect row; Live rows from the HOT list are not queued.
     */
    private fun downloadSelectedList() {
        if (interstitialAd.isLoaded && !ld.areAdsRemoved) {
            interstitialAd.show()
        }
        list.filterIsInstance<SoundEffect>().forEach { FileBatchDownload.listOfFiles.add(it) }
        // The check is on FileBatchDownload's shared list, which also holds entries queued
        // earlier.
        if (FileBatchDownload.listOfFiles.isEmpty()) {
            shortToastWith(R.string.toast_download_no_file, context)
        } else {
            longToastWith(R.string.toast_dowload_started, context)
            val serviceIntent = Intent(this, FileBatchDownload::class.java)
            startService(serviceIntent)
        }
    }

    /**
     * APP_OPENED counts calls to this method, which happen only on online resumes, and it is read
     * before being incremented. Above 5 the rating prompt is considered, and above 10 the
     * other-apps prompt, each shown only when isFirstTimeOf allows it.
     */
    private fun promptGooglePlayRating() {
        if (ld.read(APP_OPENED, 0L) > 5) {
            if (ld.isFirstTimeOf("promptgoogleplay")) {
                AlertDialog.Builder(ContextThemeWrapper(this, R.style.compactAlertDialogTheme))
                        .setTitle(R.string.rate_dialog_title)
                        .setMessage(R.string.rate_dialog_message)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            val playStore = Uri.parse("http://play.google.com/store/apps/details?id=" +
                                    context.packageName)
                            // Opens the app's store page, found by its package name.
                            startActivity(Intent(Intent.ACTION_VIEW, playStore))
                        }
                        .setNegativeButton(R.string.dont_show_again) { dialog, _ -> dialog.dismiss() }
                        .setIcon(R.mipmap.ic_app_launcher_round)
                        .setCancelable(false)
                        .show()
            } else {
                logWith("do not show more prompgoogleplay", "MainActivity.kt")
            }
        }
        if (ld.read(APP_OPENED, 0L) > 10) {
            if (ld.isFirstTimeOf("promptotherapps")) {
                AlertDialog.Builder(ContextThemeWrapper(this, R.style.compactAlertDialogTheme))
                        .setTitle(R.string.other_apps_dialog_title)
                        .setMessage(getString(R.string.other_apps_dialog_message))
                        .setPositiveButton(R.string.yes) { _, _ ->
                            startActivity(Intent(this, OtherApps::class.java))
                        }
                        .setNegativeButton(R.string.dont_show_again) { dialog, _ -> dialog.dismiss() }
                        .setIcon(R.mipmap.ic_app_launcher_round)
                        .setCancelable(false)
                        .show()
            } else {
                logWith("do not show more", "MainActivity.kt")
            }
        }
        ld.increment(APP_OPENED)
        logWith(ld.read(APP_OPENED, 0L).toString(), "MainActivity.kt")
    }

    /**
     * Loads the drawable, wraps it with DrawableCompat and tints it with the given color resource.
     * The wrapped drawable, not the original, is returned and is the one to use.
     */
    fun tintedWith(drawableRes: Int, color: Int): Drawable {
        val drawable = AppCompatDrawableManager.get().getDrawable(applicationContext, drawableRes)
        drawable.let {
            val wrapped = DrawableCompat.wrap(it)
            DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(
                    ContextCompat.getColor(applicationContext, color)))
            return wrapped
        }
    }

    /**
     * SelectionListener callback; this screen takes no action on stats changes.
     */
    override fun statsChanged() {
        //do nothing
    }

    /**
     * Listens for CONNECTIVITY_ACTION; any exception from registering is swallowed.
     */
    private fun register(receiver: BroadcastReceiver) {
        try {
            registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } catch (e: Exception) {
            //ignore
        }
    }

    /**
     * Any exception is swallowed, including the one for unregistering a receiver that is not
     * registered.
     */
    private fun unregister(receiver: BroadcastReceiver) {
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            //ignore
        }
    }

    /**
     * The setting holds an enum constant name, ALL by default; a name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private fun getStartUpList(): EffectListFilter {
        val startupListName = ld.read(R.string.startup_list, ALL.toString())
        return EffectListFilter.valueOf(startupListName)
    }
}
