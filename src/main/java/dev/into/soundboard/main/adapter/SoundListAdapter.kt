/*
 * Maps each item to a view-type constant: by its Kotlin class, or by its value for strings. That
 * constant selects a holder and layout, and every holder is bound with the item, this adapter and
 * the optional cast session. Holders are told when their views attach and detach. Partial updates
 * carrying a selection payload make the holder act instead of fully rebinding. pushDifferences
 * replaces the list from any thread and animates the change only when the list held live effects
 * alone.
 */
package dev.into.soundboard.main.adapter

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.framework.CastSession
import dev.into.soundboard.main.R
import dev.into.soundboard.main.isDeviceTV
import dev.into.soundboard.main.model.Announcement
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.LiveSoundEffectDiffUtil
import dev.into.soundboard.main.util.SelectionListener
import dev.into.soundboard.main.viewholder.ActionButtonViewHolder
import dev.into.soundboard.main.viewholder.AdHolder
import dev.into.soundboard.main.viewholder.AnnouncementViewHolder
import dev.into.soundboard.main.viewholder.LiveSoundEffectHolder
import dev.into.soundboard.main.viewholder.ReferenceTagHolder
import dev.into.soundboard.main.viewholder.SoundEffectHolder
import dev.into.soundboard.main.viewholder.SoundHolder
import dev.into.soundboard.main.viewholder.StatViewHolder
import dev.into.soundboard.main.viewholder.TVSoundEffectHolder
import dev.into.soundboard.main.viewholder.TagHolder

/**
 * View-type constants. EFFECT is the plain effect card, AD through ACTION_BUTTON select the
 * holders in onCreateViewHolder, and MISC is used by MiscAdapter.
 */
const val AD = 2
const val TAG = 3
const val TAGS = 4
const val ANNOUNCEMENT = 5
const val LIVE_EFFECT = 6
const val STATS = 7

const val MISC = 8
/**
 * Payload markers checked in the three-argument onBindViewHolder.
 */
const val PAYLOAD_SELECTED = "playselected"
const val PAYLOAD_UNSELECTED = "unselect"
const val ACTION_BUTTON = 9
const val EFFECT = 1

open class SoundListAdapter(
    val items: MutableList<Any>,
    val castSession: CastSession? = null, var listener: SelectionListener? = null
) : RecyclerView.Adapter<SoundHolder>() {

    /**
     * View type given to plain strings that are not a reserved word; TAG draws them as reference
     * cards and TAGS as chips.
     */
    var tagMode: Int = TAG

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundHolder {

        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // Types with no case here, such as EFFECT or the default 0, fall through to an effect
        // card.
        when (viewType) {
            AD -> return AdHolder(inflater, parent, R.layout.adview)
            TAG -> return ReferenceTagHolder(inflater, parent, R.layout.sound_card)
            TAGS -> return TagHolder(inflater, parent, R.layout.tag_chip)
            ANNOUNCEMENT -> return AnnouncementViewHolder(inflater, parent, R.layout.announcement_card)
            LIVE_EFFECT -> return LiveSoundEffectHolder(inflater, parent, R.layout.live_sound_card)
            STATS -> return StatViewHolder(inflater, parent, R.layout.effect_stats)
            ACTION_BUTTON -> return ActionButtonViewHolder(inflater,parent,R.layout.download_list_button)
        }

        // On a TV device the effect card uses the TV holder and layout instead.
        if (isDeviceTV(context)) {
            return TVSoundEffectHolder(inflater, parent, R.layout.sound_card_tv)
        }

        return SoundEffectHolder(inflater, parent, R.layout.sound_card)
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // The checks run top to bottom; e.g. with tagMode set to TAGS, "ad" gives AD while "rock"
        // gives TAGS.
        when (item) {
            is SoundEffect -> return EFFECT
            is Announcement -> return ANNOUNCEMENT
            is SoundEffect.Live -> return LIVE_EFFECT
            is String -> {
                if (item == "ad") {
                    return AD
                }
                if(item == "stats"){
                    return STATS
                }
                if(item == "download" || item == "share"){
                    return ACTION_BUTTON
                }
                return tagMode
            }
        }
        // Any other item gets RecyclerView's default type, which onCreateViewHolder draws as an
        // effect card.
        return super.getItemViewType(position)
    }

    /**
     * The diff is calculated against the current live effects before the list is replaced; the
     * whole list, not only live items, is then swapped for the new ones. The diff is dispatched
     * only when the list held live effects alone; otherwise its positions would not match.
     */
    fun pushDifferences(newItems: List<SoundEffect.Live>) {
        // The diff is computed on the calling thread, before the swap is posted.
        val diff = DiffUtil.calculateDiff(
            LiveSoundEffectDiffUtil(
                this.items.filterIsInstance<SoundEffect.Live>(),
                newItems
            )
        )
        // The list is changed and the updates dispatched on the main thread, so this can be
        // called from a background thread.
        Handler(Looper.getMainLooper()).post {
            // Read before clearing. An empty list also counts as live-only, and then the diff of
            // an empty list against the new items still matches the positions.
            val onlyLive = this.items.all { it is SoundEffect.Live }
            this.items.clear()
            this.items.addAll(newItems)
            if (onlyLive) diff.dispatchUpdatesTo(this) else notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SoundHolder, position: Int) {
        holder.bind(items[position], this, castSession)
    }

    /**
     * The holder hook runs before the superclass call, on every attach.
     */
    override fun onViewAttachedToWindow(holder: SoundHolder) {
        holder.attached()
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: SoundHolder) {
        holder.detached()
        super.onViewDetachedFromWindow(holder)
    }

    override fun onBindViewHolder(
        holder: SoundHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // PAYLOAD_SELECTED wins when both markers are present. With neither marker, the superclass
        // falls back to the full two-argument bind.
        if (payloads.contains(PAYLOAD_SELECTED)) {
            holder.performAction()
        } else if (payloads.contains(PAYLOAD_UNSELECTED)) {
            holder.unSelect()
        } else
            super.onBindViewHolder(holder, position, payloads)
    }
}
