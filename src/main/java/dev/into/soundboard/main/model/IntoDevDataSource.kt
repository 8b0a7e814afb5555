/*
 * Loads soundboard content from a Firebase Realtime Database, with each public method reading one
 * branch once and passing a plain list to its callback. The init block builds every path from the
 * fixed directory name, so the effects, tags, sessions, requests, featured and last-played paths
 * all point at that directory. effects() fetches remote config first, then picks one of three
 * loaders: every app's directory, this directory plus its listed imports, or this directory alone.
 * All three sort by name with the default locale's Collator. announcements() also writes back,
 * adding a hit through one shared transaction handler.
 */
package dev.into.soundboard.main.model

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dev.into.soundboard.main.R
import dev.into.soundboard.main.RC_HAS_IMPORTS
import dev.into.soundboard.main.fetchDataOnce
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SoundBoard
import dev.into.soundboard.main.util.SoundboardApp
import java.text.Collator
import java.util.Locale

/**
 * Firebase data source for sound effects, tags, announcements, requests and featured items.
 */

class IntoDevDataSource {

    /**
     * True only when dir equals "master", in which case effects() merges every app's directory
     * instead of reading one.
     */
    internal val masterDirectory: Boolean
    val db = FirebaseDatabase.getInstance().reference
    val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * effects() sets this from remote config each time its fetch completes, so it stays false
     * until then.
     */
    var hasImports = false


    private val dir = "randommemes"
    var effectsRef: DatabaseReference
    var tagsRef: DatabaseReference
    var sessionsRef: DatabaseReference
    var sessionRef: DatabaseReference
    var lastPlayedRef: DatabaseReference
    var announcementRef: DatabaseReference


    init {
        masterDirectory = dir == "master"
        effectsRef = db.child("effects/$dir")
        // Keeps this path cached and synced on the device, so later reads can be answered from the
        // local copy.
        effectsRef.keepSynced(true)
        tagsRef = db.child("tags/$dir")
        sessionsRef = db.child("sessions/$dir")
        // The session node is fixed at construction, keyed by whatever SoundBoard.sessionId()
        // returns at that moment.
        sessionRef = sessionsRef.child(SoundBoard.sessionId())
        lastPlayedRef = db.child("lastplay/$dir")
        announcementRef = db.child("announcements")
        // These XML defaults supply the value of getBoolean in effects() when no fetched value has
        // been activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

    }

    fun effects(list: (List<SoundEffect>) -> Unit) {

        // Remote config is fetched and activated before the source is chosen, because
        // "has_imports" decides between a single directory and the import set. If the fetch fails,
        // the last activated values or the defaults decide.
        remoteConfig.fetchAndActivate().addOnCompleteListener {
            hasImports = remoteConfig.getBoolean(RC_HAS_IMPORTS)
            if (masterDirectory) {
                masterEffects(list)
            } else if (hasImports) {
                importedEffects(list)
            } else {
                effectsRef.fetchDataOnce {
                    // A child that does not map to SoundEffect gives null and is skipped; each
                    // kept effect gets its own database ref attached.
                    val listOfEffects = ArrayList<SoundEffect>()
                    it.children.forEach { snapshot: DataSnapshot ->
                        val value = snapshot.getValue(SoundEffect::class.java)
                        value?.let {
                            value.dbRef = snapshot.ref
                            listOfEffects.add(value)
                        }
                    }
                    // A locale-aware Collator orders the names by the device language's rules
                    // rather than by raw character codes.
                    list(listOfEffects.sortedWith(Comparator<SoundEffect> { o1, o2 ->
                        Collator.getInstance(Locale.getDefault()).compare(o1.name, o2.name)
                    }))
                }
            }
        }
    }

    fun announcements(ld: LocalData, announcementList: (List<Announcement>) -> Unit) {
        val listOfAnnouncements = ArrayList<Announcement>()
        announcementRef.fetchDataOnce {
            // Global announcements under "all" are read before the directory's own, so the
            // two-item cap below favours global ones.
            it.child("all").children.forEach { snapshot: DataSnapshot ->
                val value = snapshot.getValue(Announcement::class.java)
                value?.let {
                    if (!value.isExpired(ld)) {
                        val hitsRef = snapshot.child("hits").ref
                        // A hit is written only when shouldRegisterHit allows it, but every
                        // unexpired announcement gets hitRef attached either way.
                        if (value.shouldRegisterHit(ld)) {
                            hitsRef.runTransaction(announcementHitTransaction)
                        }
                        value.hitRef = hitsRef
                        listOfAnnouncements.add(value)
                    }
                }
            }
            it.child(dir).children.forEach { snapshot: DataSnapshot ->
                val value = snapshot.getValue(Announcement::class.java)
                value?.let {
                    if (!value.isExpired(ld)) {
                        val hitsRef = snapshot.child("hits").ref
                        if (value.shouldRegisterHit(ld)) {
                            hitsRef.runTransaction(announcementHitTransaction)
                        }
                        value.hitRef = hitsRef
                        listOfAnnouncements.add(value)
                    }
                }
            }
            // Only English announcements are kept, capped at two in read order; for example, three
            // unexpired "en" entries leave the first two.
            var filtered = listOfAnnouncements.filter { it.lang == "en" }
            try {
                if(filtered.size > 2) {
                    filtered = filtered.subList(0, 2)
                }
            } catch (e: Exception) {}
            announcementList(filtered)
        }
    }

    fun requests(list: (List<UserRequest>) -> Unit) {
        val reference = db.child("requests").child(dir)
        reference.fetchDataOnce {
            val requests = ArrayList<UserRequest>()
            it.children.forEach { snapshot: DataSnapshot ->
                val request = UserRequest(snapshot.getValue(String::class.java) ?: "")
                requests.add(request)
            }
            list(requests.filter { !it.isFailed })
        }
    }

    fun featured(list: (List<Showcase>) -> Unit) {
        val showcases = ArrayList<Showcase>()
        val reference = db.child("featured").child(dir)
        reference.fetchDataOnce{
            it.children.forEach { snapshot: DataSnapshot ->
                snapshot.getValue(Showcase::class.java)?.let {
                    showcases.add(it)
                }
            }
            // toList hands the callback a copy, not the ArrayList built above.
            list(showcases.toList())
        }
    }

    private fun importedEffects(list: (List<SoundEffect>) -> Unit) {
        val listOfEffects = ArrayList<SoundEffect>()
        val listOfImports = ArrayList<String>()

        // This directory is always the first source, and each child value under imports/<dir> adds
        // another directory name after it.
        listOfImports.add(dir)

        val importsRef = db.child("imports").child(dir)
        importsRef.fetchDataOnce {
            it.children.forEach { dataSnapshot ->
                listOfImports.add("${dataSnapshot.value}")
            }

            // One fetch reads the whole effects root, which is then sliced by each collected
            // directory name, so imports cost no extra round trips.
            db.child("effects").fetchDataOnce { effectsSnapshot ->
                listOfImports.forEach { flavor ->
                    effectsSnapshot.child(flavor).children.forEach {

                        val app = SoundboardApp.appByFlavor(flavor)
                        // A child that does not map falls back to SoundEffect.emptySoundEffect
                        // instead of being skipped.
                        val se = it.getValue(SoundEffect::class.java) ?: SoundEffect.emptySoundEffect
                        se.dir = flavor

                        // Tags and dbRef are set only when the flavor maps to a known app;
                        // otherwise the effect keeps only its dir.
                        app?.run {
                            se.addTags(app.appName, app.lang, app.flavorName)
                            se.dbRef = it.ref
                        }
                        listOfEffects.add(se)
                    }
                }
                list(listOfEffects.sortedWith(Comparator<SoundEffect> { o1, o2 ->
                    Collator.getInstance(Locale.getDefault()).compare(o1.name, o2.name)
                }))
            }
        }
    }

    private fun masterEffects(list: (List<SoundEffect>) -> Unit) {
        val listOfEffects = ArrayList<SoundEffect>()
        val reference = db.child("effects")
        reference.fetchDataOnce { snap ->
            SoundboardApp.list.forEach { app ->
                snap.child(app.flavorName.replace(".", "")).children.forEach {
                    val se = it.getValue(SoundEffect::class.java) ?: SoundEffect.emptySoundEffect
                    se.addTags(app.flavorName.replace(".",""), app.lang, app.appName)
                    listOfEffects.add(se)
                }
            }
            list(listOfEffects.sortedWith(Comparator<SoundEffect> { o1, o2 ->Collator.getInstance(Locale.getDefault()).compare(o1.name, o2.name) }))
        }
    }

    // Increments the announcement's hit counter, starting from 0 when unset
    private val announcementHitTransaction = object : Transaction.Handler {
        override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {

        }

        override fun doTransaction(mutableData: MutableData): Transaction.Result {
            val hits: Long = mutableData.value as Long? ?: 0
            mutableData.value = hits + 1
            return Transaction.success(mutableData)
        }

    }

    fun tags(list: (List<String>) -> Unit) {
        tagsRef.fetchDataOnce {
            val listOfTags = ArrayList<String>()
                // An empty or missing tags node returns without calling the callback, so the
                // caller gets no result at all rather than an empty list.
                if (!it.hasChildren()) return@fetchDataOnce

                it.children.forEach { dataSnapshot ->
                    listOfTags.add(dataSnapshot.value as String)
                }
                list(listOfTags)
        }
    }

}
