/*
 * Binds a sound effect to a row whose name view is both the label and the play button. A tap posts
 * the preparation work: the row shows PREPARING while the effect's file is written. On success,
 * every row of the adapter is notified with PAYLOAD_UNSELECTED, and this row then switches to
 * PLAYING and starts playback. It returns to IDLE_OR_PAUSED when playback ends. bind restores
 * PLAYING only for a downloaded effect whose id equals SoundBoard.lastPlayed.
 */
package dev.into.soundboard.main.viewholder

import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.core.widget.TextViewCompat

import com.google.android.gms.cast.framework.CastSession

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.PAYLOAD_UNSELECTED
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.longToastWith
import dev.into.soundboard.main.model.EffectPlayBackState
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SoundBoard

open class TVSoundEffectHolder(inflater: LayoutInflater, parent: ViewGroup, @LayoutRes res: Int) : SoundHolder(inflater, parent, res) {

    init {
        // The text resizes to fit, between 12 and 28 dip in 2 dip steps. The !! throws if the
        // layout gives this holder no name view.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(name!!, 12, 28, 2, TypedValue.COMPLEX_UNIT_DIP)

        name?.setOnClickListener {
            prepareSoundEffect()
            // This check runs right after the work is posted and before the file is written, so it
            // sees whether the file existed before the tap. The hint toast is also gated by
            // LocalData's first-time flag for playingsound.
            if (!effect.isDownloaded(context) && LocalData.with(context).isFirstTimeOf("playingsound"))
                R.string.toast_first_play_download.longToastWith(context)
        }
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        this.adapter = adapter

        if (data is SoundEffect){
            effect = data

            name?.text = effect.name

            applyToUI(if (effect.isDownloaded(context) && effect.id == SoundBoard.lastPlayed)
                EffectPlayBackState.PLAYING else EffectPlayBackState.IDLE_OR_PAUSED)
        }
    }

    override fun performAction() {
    }

    override fun unSelect() {
        applyToUI(EffectPlayBackState.IDLE_OR_PAUSED)
    }

    /**
     * Both steps are posted on the main looper, each 50 ms later: first the write, then playback
     * once the write succeeds.
     */
    private fun prepareSoundEffect(){
        try {
            Handler(Looper.getMainLooper()).postDelayed({
                applyToUI(EffectPlayBackState.PREPARING)
                effect.writeFile(context){ _, success ->
                    if (!success) {
                        // On failure the row keeps its error state and nothing is played.
                        applyToUI(EffectPlayBackState.ERROR)
                        R.string.toast_error_downloading.longToastWith(context)
                        return@writeFile
                    }
                    // Every row receives the PAYLOAD_UNSELECTED change. This row's PLAYING state
                    // comes in a separate post on card, 50 ms after that notification.
                    adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, PAYLOAD_UNSELECTED)
                    card?.postDelayed({
                        applyToUI(EffectPlayBackState.PLAYING)
                        // Of the two lambdas passed to play, only the second acts: it puts the row
                        // back to IDLE_OR_PAUSED.
                        effect.play(context, {  }, { applyToUI(EffectPlayBackState.IDLE_OR_PAUSED)})}
                    , 50)
                }
            }, 50)
        }catch (e: Exception){
            "exception $e".logWith("SoundEffectError")
        }
    }
}
