/*
 * Shows ListItem entries as category rows, giving each created holder the optional
 * CategorySelectionListener so that row taps reach it.
 */
package dev.into.soundboard.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.ListItem
import dev.into.soundboard.main.util.CategorySelectionListener
import dev.into.soundboard.main.viewholder.ListItemViewHolder

class ListAdapter(val items: MutableList<ListItem>, var listener: CategorySelectionListener? = null) :
    RecyclerView.Adapter<ListItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        // The listener is read when a holder is created, so changing it later reaches only holders
        // created after that.
        return ListItemViewHolder(LayoutInflater.from(parent.context), parent, R.layout.cat_list_item,listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Swaps the two entries in place; e.g. from 0 to 2 on [a, b, c] gives [c, b, a]. No notify
     * call is made here, and an index outside the list throws.
     */
    fun moveItem(from: Int, to: Int) {
        val fromItem = items[from]
        items[from] = items[to]
        items[to] = fromItem
    }
}
