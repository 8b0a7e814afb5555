/*
 * Shows an already selected sound effect by name. Tapping it reports the effect and the
 * selectedFor value to the adapter's listener, and it has no playback or selection behaviour of
 * its own.
 */
package dev.into.soundboard.main.viewholder

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.widget.TextViewCompat

import com.google.android.gms.cast.framework.CastSession

import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.model.SoundEffect

/**
 * selectedFor defaults to 1, the same value as MERGE, while PLAYLIST is 2.
 */
class SelectedSoundHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int, val selectedFor: Int = 1): SoundHolder(inflater, parent, res) {

    init {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            name!!, 12, 18, 2, TypedValue.COMPLEX_UNIT_DIP
        )

        name?.setOnClickListener { adapter?.listener?.effectSelected(effect.simple, selectedFor) }
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        this.adapter = adapter
        // Data that is not a SoundEffect leaves the previous effect and label in place, which is
        // the empty effect before the first real bind.
        if (data is SoundEffect) {
            effect = data
            name?.text = effect.name
        }
    }

    override fun performAction() {
        // Do nothing
    }

    override fun unSelect() {
        // Do nothing
    }
}
