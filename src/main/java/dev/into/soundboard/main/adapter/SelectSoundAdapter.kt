/*
 * Shows effects as selectable sound cards. Only holder creation is replaced, so every view type
 * SoundListAdapter reports gets a SelectedSoundHolder, while counting and binding stay inherited.
 */
package dev.into.soundboard.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import dev.into.soundboard.main.R
import dev.into.soundboard.main.viewholder.SelectedSoundHolder
import dev.into.soundboard.main.viewholder.SoundHolder

class SelectSoundAdapter(val effects: MutableList<Any>, val selectedFor: Int = 1) :
    SoundListAdapter(effects) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        return SelectedSoundHolder(inflater, parent, R.layout.sound_card)
    }
}
