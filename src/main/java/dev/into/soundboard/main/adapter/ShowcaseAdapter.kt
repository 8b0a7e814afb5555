/*
 * Shows Showcase items as cards, giving each created holder the current ShowcaseSelectedListener
 * and binding items by position.
 */
package dev.into.soundboard.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.Showcase
import dev.into.soundboard.main.util.ShowcaseSelectedListener
import dev.into.soundboard.main.viewholder.ShowcaseViewHolder

class ShowcaseAdapter(
    val items: MutableList<Showcase>,
    var listener: ShowcaseSelectedListener? = null
) :
    RecyclerView.Adapter<ShowcaseViewHolder>() {
    /**
     * The listener is read when a holder is created, so changing it later reaches only holders
     * created after that.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShowcaseViewHolder {
        return ShowcaseViewHolder(
            LayoutInflater.from(parent.context),
            parent,
            R.layout.showcase_card,
            listener
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ShowcaseViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * reAttached runs every time a holder's view is attached to the window, not only when it is
     * first bound.
     */
    override fun onViewAttachedToWindow(holder: ShowcaseViewHolder) {
        holder.reAttached()
    }
}
