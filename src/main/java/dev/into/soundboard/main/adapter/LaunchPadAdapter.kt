/*
 * Shows pads as launch-pad cards. It reuses SoundListAdapter for counting and view types, but
 * builds a LaunchPadHolder for every type.
 */
package dev.into.soundboard.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.google.gson.reflect.TypeToken
import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.viewholder.LaunchPadHolder
import dev.into.soundboard.main.viewholder.SoundHolder

class LaunchPadAdapter(val pads: MutableList<Any>) : SoundListAdapter(pads) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundHolder {
        return LaunchPadHolder(
            LayoutInflater.from(parent.context),
            parent,
            R.layout.sound_card_lpad
        )
    }

    override fun onBindViewHolder(holder: SoundHolder, position: Int) {
        // The holder gets a two-element array holding the pad and its position, not the bare item;
        // e.g. position 3 binds arrayOf(pads[3], 3). No cast session is passed.
        holder.bind(
            arrayOf(
                pads[position], position
            ), this, null
        )
    }

    fun playHorn() {
        val soundType = object : TypeToken<SoundEffect>() {}.type
    }
}
