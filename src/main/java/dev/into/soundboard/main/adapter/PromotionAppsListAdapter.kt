/*
 * Lists app promotions built from pairs of strings. The superclass gets an empty list, so counting
 * and binding come from apps alone.
 */
package dev.into.soundboard.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import dev.into.soundboard.main.R
import dev.into.soundboard.main.viewholder.AppPromotionHolder
import dev.into.soundboard.main.viewholder.SoundHolder

class PromotionAppsListAdapter(val apps: MutableList<Pair<String,String>>) :
    SoundListAdapter(mutableListOf<Any>()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundHolder {
        return AppPromotionHolder(
            LayoutInflater.from(parent.context),
            parent,
            R.layout.sound_card_app_promotion
        )
    }


    override fun getItemCount(): Int {
        return apps.size
    }

    /**
     * The cast holds because onCreateViewHolder builds only AppPromotionHolder.
     */
    override fun onBindViewHolder(holder: SoundHolder, position: Int) {
        (holder as AppPromotionHolder).bindPair(apps[position])
    }

    /**
     * A fixed type keeps the superclass from indexing its empty list, which would throw for any
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return EFFECT
    }
}
