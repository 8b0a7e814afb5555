/*
 * Defines menu entries that pair an icon and a title string resource with a list filter. The
 * companion holds the default filter entries and a second list of miscellaneous entries.
 * Collection stores a user's list of entries through LocalData under one key: save writes it, and
 * fetch reads it back or falls back to the default entries when nothing is stored.
 */
package dev.into.soundboard.main.model

import androidx.annotation.StringRes

import com.google.gson.reflect.TypeToken

import dev.into.soundboard.main.R
import dev.into.soundboard.main.util.LocalData

import java.lang.reflect.Type

/**
 * Storage key for the saved collection; changing it leaves earlier saved lists unread, so fetch
 * returns the defaults.
 */
const val LIST_COLLECTION = "lcolv3"

data class ListItem(
    val iconRes: Int,
    @StringRes val title: Int,
    val filter: EffectListFilter = EffectListFilter.ALL
) {
    data class Collection(var colItems: List<ListItem>) {
        companion object {
            /**
             * Gives readObject the reflective Type it needs to rebuild a Collection from storage.
             */
            val type: Type = object : TypeToken<Collection>() {
            }.type
        }

        /**
         * Replaces this instance's colItems with the stored or default list and also returns a new
         * Collection wrapping that same list.
         */
        fun fetch(ld: LocalData): Collection {
            val collection: ListItem.Collection? =
                ld.readObject(LIST_COLLECTION, Collection.type) as Collection?
            val colItems: List<ListItem> = collection?.colItems ?: ListItem.items
            this.colItems = colItems
            return Collection(this.colItems)
        }

        /**
         * Writes this whole instance under LIST_COLLECTION, which is what the next fetch reads
         * back.
         */
        fun save(ld: LocalData) {
            ld.writeObject(LIST_COLLECTION, this)
        }
    }

    enum class EffectListFilter {
        ALL,
        DOWNLOADED,
        STARRED,
        SHARED,
        REQUESTED,
        MERGED,
        NEW,
        HOT,
        TAGGED,
        LIVE
    }

    companion object {

        /**
         * Default order of the filter entries, one per filter; MERGED has no entry here.
         */
        val items = listOf(
            ListItem(
                R.drawable.ic_list_black_24dp,
                R.string.all,
                EffectListFilter.ALL
            ),
            ListItem(
                R.drawable.ic_star_black_24dp,
                R.string.starred,
                EffectListFilter.STARRED
            ),
            ListItem(
                R.drawable.ic_offline_pin_black_24dp,
                R.string.downloaded,
                EffectListFilter.DOWNLOADED
            ),
            ListItem(
                R.drawable.ic_menu_share,
                R.string.shared,
                EffectListFilter.SHARED
            ),
            ListItem(
                R.drawable.ic_room_service_black_24dp,
                R.string.requested,
                EffectListFilter.REQUESTED
            ),
            ListItem(
                R.drawable.ic_whatshot_black_24dp,
                R.string.most_played,
                EffectListFilter.HOT
            ),
            ListItem(
                R.drawable.ic_new_24dp,
                R.string.recently_added,
                EffectListFilter.NEW
            ),
            ListItem(
                R.drawable.ic_label_outline_black_24dp,
                R.string.tags,
                EffectListFilter.TAGGED
            ),
            ListItem(
                R.drawable.ic_record_voice_over_black_24dp,
                R.string.menu_live_play,
                EffectListFilter.LIVE
            )
        )

        /**
         * None of these give a filter, so each takes ALL, the same filter as the All entry above.
         */
        val miscItems = listOf(
            ListItem(R.drawable.ic_library_music_black_24dp, R.string.sound_request),
            ListItem(R.drawable.ic_touch_app_black_24dp, R.string.feature_request_title),
            ListItem(R.drawable.ic_free_breakfast_black_24dp, R.string.support_developer),
            ListItem(R.drawable.ic_room_service_black_24dp, R.string.title_myrequests),
            ListItem(R.drawable.ic_delete_forever_black_24dp, R.string.title_remove_ads),
            ListItem(R.drawable.ic_launchpad, R.string.launchpad),
            ListItem(R.drawable.ic_baseline_audiotrack_24, R.string.play_horn_mode),
            ListItem(R.drawable.ic_bubble_chart_black_24dp, R.string.pop_bubbles),
            ListItem(R.drawable.ic_other_apps, R.string.other_apps)
        )
    }
}
