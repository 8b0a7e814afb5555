/*
 * Shows a mixed list of announcements and category rows. getItemViewType sorts each item by its
 * class, onCreateViewHolder picks the holder from that type, and onBindViewHolder binds by
 * checking which holder class it was given.
 */
package dev.into.soundboard.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.Announcement
import dev.into.soundboard.main.model.ListItem
import dev.into.soundboard.main.util.SelectionListener
import dev.into.soundboard.main.viewholder.AnnouncementViewHolder
import dev.into.soundboard.main.viewholder.MiscViewHolder

class MiscAdapter(var items: MutableList<Any>, var listener: SelectionListener? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only ANNOUNCEMENT gets its own card; MISC and any other type, including the default for
        // unknown items, fall through to MiscViewHolder.
        if (viewType == ANNOUNCEMENT) {
            return AnnouncementViewHolder(
                LayoutInflater.from(parent.context),
                parent,
                R.layout.announcement_card
            )
        }
        return MiscViewHolder(
            LayoutInflater.from(parent.context),
            parent,
            R.layout.cat_list_item,
            listener
        )
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // An item that is neither an Announcement nor a ListItem gets RecyclerView's default type.
        when (item) {
            is Announcement -> return ANNOUNCEMENT
            is ListItem -> return MISC
            else -> return super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MiscViewHolder) {
            holder.bind(items[position])
        } else if (holder is AnnouncementViewHolder) {
            // The announcement holder's bind needs an adapter, so a new empty SoundListAdapter and
            // a null cast session are passed.
            holder.bind(items[position], SoundListAdapter(mutableListOf()), null)
        }
    }
}
