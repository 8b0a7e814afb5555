/*
 * Compares two lists of live effects for DiffUtil. Rows match when their effect ids are equal, and
 * a matched row counts as changed only when its played count differs.
 */
package dev.into.soundboard.main.util

import androidx.recyclerview.widget.DiffUtil

import dev.into.soundboard.main.model.SoundEffect

class LiveSoundEffectDiffUtil(val oldList: List<SoundEffect.Live>, val newList: List<SoundEffect.Live>) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].let { o ->
            newList[newItemPosition].let { n ->
                o.effect.id == n.effect.id
            }
        }
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Delegates to the default, which returns null, so changed rows get no partial payload.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }

    /**
     * Changes to any field other than stats.played do not cause a row to be rebound.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].let { o ->
            newList[newItemPosition].let { n ->
                o.effect.stats.played == n.effect.stats.played
            }
        }
    }
}
