/*
 * Base for sound list rows. It holds the views and the effect that every row shares, leaves bind,
 * performAction and unSelect to subclasses, and offers attach and detach hooks that do nothing by
 * default. selectEffect toggles the current effect in the app-wide SoundBoard.selectedEffects
 * collection and recolours the card through applyToUI, which maps each playback state to a card
 * colour.
 */
package dev.into.soundboard.main.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.cast.framework.CastSession

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.model.EffectPlayBackState
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.SoundBoard

const val PLAYLIST = 2

const val MERGE = 1

abstract class SoundHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int): RecyclerView.ViewHolder(inflater.inflate(res, parent, false)) {

    /**
     * Holds the shared empty effect until a subclass binds a real one.
     */
    protected var effect = SoundEffect.emptySoundEffect
    protected var adapter: SoundListAdapter? = null
    protected val context: Context = parent.context
    protected var name: TextView? = itemView.findViewById(R.id.name)
    protected var card: CardView? = itemView.findViewById(R.id.sound_card)
    protected var newBadge: View? = itemView.findViewById(R.id.new_badge)

    abstract fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?)

    abstract fun performAction()

    abstract fun unSelect()

    open fun detached() {
        // Hook method for sub classes //
    }

    open fun attached() {
        // Hook method for sub classes //
    }

    protected fun selectEffect() {
        // Membership relies on how SoundEffect defines equality, and a second call on the same row
        // undoes the first.
        if (SoundBoard.selectedEffects.contains(effect)) {
            SoundBoard.selectedEffects.remove(effect)
            applyToUI(EffectPlayBackState.IDLE_OR_PAUSED)
        } else {
            SoundBoard.selectedEffects.add(effect)
            applyToUI(EffectPlayBackState.SELECTED)
        }
    }

    protected fun applyToUI(state: EffectPlayBackState): Unit = with(state) {
        // The when has no else branch, so adding a state to EffectPlayBackState will not compile
        // until a colour is chosen for it here.
        val stateColor = when(this) {
            EffectPlayBackState.PLAYING -> R.color.colorPlaying
            EffectPlayBackState.IDLE_OR_PAUSED -> R.color.colorPaused
            EffectPlayBackState.PREPARING -> R.color.colorPreparing
            EffectPlayBackState.ERROR -> R.color.colorError
            EffectPlayBackState.SELECTED -> R.color.colorSelecting
        }
        // The colour change is posted to the card's message queue, so it runs on the UI thread
        // even when this is called from another thread.
        card?.post { card?.setCardBackgroundColor(ContextCompat.getColor(context, stateColor)) }
    }

    protected val Boolean.isVisible: Int
        get() = if (this){
            View.VISIBLE
        } else {
            // False gives INVISIBLE rather than GONE, so a hidden view keeps its space in the
            // layout.
            View.INVISIBLE
        }

    protected val SoundEffect.played: String
        get() = if (stats.played < 1000) {
            stats.played.toString()
        } else {
            "999+"
        }

}
