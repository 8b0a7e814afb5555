/*
 * Runs the bottom-navigation showcase screen. onCreate binds the navigation controller to the
 * action bar and bottom bar, adds badges to tabs and then routes any launch extras. A
 * destination-change listener keeps selectedDestination current, and onPrepareOptionsMenu reads it
 * to toggle the add-list and settings actions. Badge counts come from IntoDevDataSource callbacks,
 * and the effects count is computed on a worker thread and posted back to the main looper. Each
 * resume with network access can show the rating and other-apps dialogs, and then raises an open
 * counter.
 */
package dev.into.soundboard.main.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging

import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.RC_HAS_FEATURED
import dev.into.soundboard.main.RC_INTODEV_APP
import dev.into.soundboard.main.SettingsActivity
import dev.into.soundboard.main.isInternetAvailable
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.model.IntoDevDataSource
import dev.into.soundboard.main.services.ACTION_LOAD
import dev.into.soundboard.main.services.NEED_MORE_DETAIL
import dev.into.soundboard.main.services.REQUEST_NEED_DETAIL
import dev.into.soundboard.main.shortToastWith
import dev.into.soundboard.main.ui.fragments.soundlist.SOUND_EFFECT_QUERY
import dev.into.soundboard.main.util.APP_OPENED
import dev.into.soundboard.main.util.LOADED_ALL_EFFECTS

class ShowcaseActivity : Base() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var navView: BottomNavigationView
    /**
     * Holds the featured tab until the destination listener first fires, and the options menu
     * reads it to decide which actions are visible.
     */
    var selectedDestination = R.id.navigation_featured

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_showcase)
        // This id is resolved through a different R class from the other view and navigation
        // lookups in this activity.
        navView = findViewById(dev.into.soundboard.random.collection.R.id.nav_view)
        // Subscribes to this Firebase Cloud Messaging topic on every creation, so pushes sent to
        // the topic reach this device.
        FirebaseMessaging.getInstance().subscribeToTopic("betarandommemes")
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
                setOf(R.id.navigation_featured, R.id.navigation_lists, R.id.navigation_misc)
        )
        // Both the action bar and the bottom bar follow the same controller, so the three
        // top-level tabs show no up arrow.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            selectedDestination = destination.id
            when (selectedDestination) {
                // Returning here skips invalidateOptionsMenu, so on the sound list the menu keeps
                // the visibility computed for the previous destination even though
                // selectedDestination has changed.
                R.id.soundListFragment -> {
                    return@addOnDestinationChangedListener
                }
                // Opening the misc tab counts as reading the announcements, which clears the badge
                // set by checkAnnouncements.
                R.id.navigation_misc -> {
                    markReadAnnouncements()
                }
            }
            invalidateOptionsMenu()
        }
        checkAnnouncements()
        checkNewEffects()
        // Before handle, so that popping the start destination cannot drop the screen it opens.
        checkFeaturedList()
        handle(intent)
    }

    private fun markReadAnnouncements() {
        // Every announcement returned is marked read, not only the ones counted as new.
        IntoDevDataSource().announcements(ld) { announcements -> for (announcement in announcements) announcement.markRead(ld) }
        // The badge is removed after 500 ms on the main looper rather than at once.
        Handler(Looper.getMainLooper()).postDelayed({
            navView.removeBadge(R.id.navigation_misc)
                                                    }, 500)
    }

    private fun checkAnnouncements() {
        IntoDevDataSource().announcements(ld) { xs ->
            val newCount = xs.count { it.isNew(ld) }
            // With zero new announcements no badge is created, so the tab never shows a badge
            // reading 0.
            if (newCount == 0) return@announcements
            val badge = navView.getOrCreateBadge(R.id.navigation_misc)
            badge.number = newCount
        }
    }

    private fun checkNewEffects() {
        if (ld.isFirstTimeOfObserved(LOADED_ALL_EFFECTS)) return
        // The effects scan runs on its own thread, so the badge update below is posted to the main
        // looper because views may only be touched on the UI thread.
        Thread {
            IntoDevDataSource().effects { xs ->
                val newCount = xs.filter { it.isRecentlyAdded(context) }.size
                if (newCount == 0) return@effects
                Handler(Looper.getMainLooper()).post {
                    val badge = navView.getOrCreateBadge(R.id.navigation_lists)
                    badge.number = newCount
                }
            }
        }.start()
    }

    private fun checkFeaturedList() {
        // When the remote flag is off, the featured tab is removed, its start destination is
        // popped and lists becomes the screen shown.
        if (!isEnabledWith(RC_HAS_FEATURED, remoteConfig)) {
            navView.menu.removeItem(R.id.navigation_featured)
            val navController = findNavController(R.id.nav_host_fragment)
            // For example, with featured disabled and an intent asking for lists with a query,
            // this navigates to lists first, and then handle navigates to lists again carrying the
            // bundle.
            navController.popBackStack()
            navController.navigate(R.id.navigation_lists)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing appBarConfiguration makes up navigation stop at the three top-level tabs.
        return navController.navigateUp(appBarConfiguration)
    }

    override fun onNewIntent(intent: Intent) {
        handle(intent)
        super.onNewIntent(intent)
    }

    private fun handle(intent: Intent?) {
        // Only extras carrying a "load" string trigger navigation; "needdetail" opens the misc
        // tab with "needmoredetail", any other value opens lists with the optional "query" passed
        // along.
        if (intent?.extras != null) {
            val receivedLoad = intent.extras!!.getString(ACTION_LOAD)
            if (receivedLoad != null) {
                val bundle = Bundle()
                bundle.putString(ACTION_LOAD, receivedLoad)
                if (receivedLoad == REQUEST_NEED_DETAIL) {
                    // The detail extra may be absent, in which case a null string is stored and
                    // the misc screen receives no detail.
                    bundle.putString(NEED_MORE_DETAIL, intent.extras?.getString(NEED_MORE_DETAIL))
                    val navController = findNavController(R.id.nav_host_fragment)
                    navController.navigate(R.id.navigation_misc, bundle)
                } else {
                    val query = intent.extras?.getString("query")
                    // The query is copied under SOUND_EFFECT_QUERY, and it is null when the intent
                    // carries no "query" extra.
                    bundle.putString(SOUND_EFFECT_QUERY, query)
                    val navController = findNavController(R.id.nav_host_fragment)
                    navController.navigate(R.id.navigation_lists, bundle)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.showcase, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The two actions are mutually exclusive: on the lists tab only add-list shows, and on any
        // other destination, such as misc, only settings shows.
        menu?.findItem(R.id.action_add_list)?.isVisible =
            selectedDestination == R.id.navigation_lists
        menu?.findItem(R.id.action_settings)?.isVisible =
            selectedDestination != R.id.navigation_lists
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.action_add_list -> {
                // Adding a list is not implemented yet, so the user only sees a toast.
                shortToastWith(R.string.toast_pending_feature, context)
            }
            R.id.home -> {
                onBackPressed()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true consumes the event for the three handled ids.
        return true
    }

    override fun onResume() {
        // The prompts only run when a network connection is available, because both dialogs lead
        // to online content.
        if (isInternetAvailable(this)) promptGooglePlayRating()
        super.onResume()
    }

    private fun promptGooglePlayRating() {
        // The counter is read before it is incremented at the end, so the nth resume sees n−1. The
        // rating prompt first qualifies on the seventh resume, when the value read is 6.
        if (ld.read(APP_OPENED, 0L) > 5) {
            // isFirstTimeOf lets each prompt show at most once; dismissing with "don't show again"
            // needs no extra bookkeeping.
            if (!ld.isFirstTimeOf("promptgoogleplay")) {
                logWith("do not show more prompgoogleplay", "Showcase.kt")
            } else {
                AlertDialog.Builder(
                    ContextThemeWrapper(this, R.style.compactAlertDialogTheme)
                ).setTitle(getString(R.string.rate_dialog_title))
                    .setMessage(getString(R.string.rate_dialog_message))
                    .setPositiveButton(getString(R.string.yes)) { _, _ ->
                        val uri = Uri.parse(
                            "http://play.google.com/store/apps/details?id=${context.packageName}"
                        )
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                    .setNegativeButton(getString(R.string.dont_show_again)) { dialog, _ ->
                        dialog.cancel()
                    }
                    .setIcon(R.mipmap.ic_app_launcher_round)
                    .setCancelable(false)
                    .show()
            }
        }

        // This needs both more than 10 prior opens, which is the twelfth resume at the earliest,
        // and the RC_INTODEV_APP remote flag.
        if (ld.read(APP_OPENED, 0L) > 10 && isEnabledWith(RC_INTODEV_APP, remoteConfig)) {
            if (!ld.isFirstTimeOf("promptotherapps")) {
                logWith("do not show more", "Showcase.kt")
            } else {
                AlertDialog.Builder(
                    ContextThemeWrapper(this, R.style.compactAlertDialogTheme)
                ).setTitle(getString(R.string.other_apps_dialog_title))
                    .setMessage(getString(R.string.other_apps_dialog_message))
                    .setPositiveButton(getString(R.string.yes)) { _, _ ->
                        startActivity(Intent(this, OtherApps::class.java))
                    }
                    .setNegativeButton(getString(R.string.dont_show_again)) { dialog, _ ->
                        dialog.cancel()
                    }
                    .setIcon(R.mipmap.ic_app_launcher_round)
                    .setCancelable(false)
                    .show()
            }
        }
        // The increment comes after both checks, so the thresholds above compare against the count
        // from before this resume.
        ld.increment(APP_OPENED)
        logWith(ld.read(APP_OPENED, 0L).toString(), "Showcase.kt")
    }
}
