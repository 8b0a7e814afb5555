/*
 * Shows a list as bubble cards: it keeps SoundListAdapter's storage and view types, but makes
 * every row a BubblePopViewHolder from the bubble layout, whatever the type.
 */
package dev.into.soundboard.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import dev.into.soundboard.main.R
import dev.into.soundboard.main.viewholder.BubblePopViewHolder
import dev.into.soundboard.main.viewholder.SoundHolder

class BubbleWrapAdapter(val bubbles: MutableList<Any>) : SoundListAdapter(bubbles) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BubblePopViewHolder =
        BubblePopViewHolder(LayoutInflater.from(parent.context), parent, R.layout.bubble)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SoundHolder, position: Int) {
       // The bubble is bound with a null cast session, whatever the superclass was given.
       holder.bind(bubbles[position], this, null)
    }
}
