/*
 * Fills the activity's shared list once the data source delivers the effects. It clears the list,
 * keeps the effects the filter admits, adds merged files for MERGED or the most-played effects for
 * HOT, and then adds the stats row and ad rows. It then builds a fresh SoundListAdapter over that
 * same list, installs it in the list view, and writes the filter title and row count into the
 * toolbar subtitle.
 */
package dev.into.soundboard.main.ui

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.isDeviceTV
import dev.into.soundboard.main.model.ListItem.EffectListFilter
import dev.into.soundboard.main.model.SoundEffect

import java.util.Random

class EffectsLoadedHandler internal constructor(
    private val activity: MainActivity,
    private val filter: EffectListFilter,
    private val firstTimeLoad: Boolean,
    private val query: String
) : (List<SoundEffect>) -> Unit {

    override fun invoke(effects: List<SoundEffect>) {
        activity.list.clear()
        // For ALL, each announcement is inserted at index 0 in turn, so their order is reversed:
        // [a, b] ends up as [b, a, ...]. The insertion is reported to whatever adapter the list
        // view holds when the callback runs.
        if (filter == EffectListFilter.ALL) {
            activity.dataSource.announcements(activity.ld) {
                for (announcement in it) {
                    activity.list.add(0, announcement)
                }
                if (it.isNotEmpty()) {
                    val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
                    recyclerView.adapter!!.notifyItemRangeInserted(0, it.size)
                }
            }
        }
        for (sound in effects) {
            // firstTimeLoad is decided in loadEffects, so addedForFirstTime runs for every effect
            // only on that load.
            if (firstTimeLoad) {
                sound.addedForFirstTime(activity.context)
            }
            when (filter) {
                EffectListFilter.STARRED -> if (sound.isStarred(activity)) {
                    activity.list.add(sound)
                }
                EffectListFilter.DOWNLOADED -> if (sound.isDownloaded(activity)) {
                    activity.list.add(sound)
                }
                EffectListFilter.SHARED -> if (sound.isShared(activity)) {
                    activity.list.add(sound)
                }
                EffectListFilter.REQUESTED -> if (sound.isRequested()) {
                    activity.list.add(sound)
                }
                EffectListFilter.NEW -> if (sound.isRecentlyAdded(activity.context)) {
                    activity.list.add(sound)
                }
                EffectListFilter.ALL -> {
                    activity.list.add(sound)
                }
                // MERGED and HOT only log inside the loop; their rows are added after it.
                EffectListFilter.MERGED -> {
                    logWith("merged list loading", "MainActivity.kt")
                }
                EffectListFilter.HOT -> {
                    logWith("hot list loading", "MainActivity.kt")
                }
                else -> {
                }
            }
        }
        if (filter == EffectListFilter.MERGED) {
            val listOfMergedFiles = activity.ld.listOfMergedFiles
            activity.list.addAll(listOfMergedFiles)
        }

        if (filter == EffectListFilter.HOT) {
            activity.list.add(0, "stats")
            // At most 50 rows are added behind a stats row at index 0. With 30 effects all 30
            // become Live rows; with 80 effects only the top 50 by play count do.
            val max = if (effects.size <= 50) effects.size else {
                50
            }
            for (sound in effects.sortedByDescending { it.stats.played }.subList(0, max)) {
                activity.list.add(SoundEffect.Live(sound))
            }
        }
        // An empty result shows the empty view and skips both the stats row and the ads.
        if (activity.list.isEmpty()) {
            activity.showEmptyView()
        } else {
            if (filter == EffectListFilter.ALL) {
                activity.list.add("stats")
            }
            if (activity.adsEnabled) {
                val adInterval = if (isDeviceTV(activity.context)) 19 else 5
                // With more than ten rows, an ad always goes in at index 7.
                if (activity.list.size > 10) {
                    activity.list.add(7, "ad")
                }
                // The range is fixed when the loop starts, so ads inserted inside it do not extend
                // it. Indexes above 10 that are multiples of the interval get an ad half the time:
                // with interval 5 and 21 rows after the first ad, only 15 and 20 are tried.
                for (index in 0..activity.list.size) {
                    if (index <= 10) {
                        continue
                    }
                    if (index % adInterval == 0) {
                        if (Random().nextBoolean()) {
                            activity.list.add(index, "ad")
                        }
                    }
                }
            } else {
                activity.handleDisabledAds()
            }
            activity.hideEmptyView()
        }
        // A new adapter is built on every load, over the same list object.
        val adapter = SoundListAdapter(activity.list, activity.castSession)
        adapter.listener = activity
        activity.soundListAdapter = adapter
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = activity.soundListAdapter

        val title = activity.titleForStatusWith(filter, query)
        // The count adds SoundEffect and SoundEffect.Live rows; the stats and ad strings are not
        // counted.
        val dataCount = activity.list.filterIsInstance<SoundEffect>().size
        val dataLive = activity.list.filterIsInstance<SoundEffect.Live>().size
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.subtitle = "$title (${dataCount + dataLive})"
    }

}
