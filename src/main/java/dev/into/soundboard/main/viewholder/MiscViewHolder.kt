/*
 * Shows one row of a category list: either a tappable category card with a tinted icon and title,
 * or a nested list of sounds. The adapter calls bind with any item. bind dispatches on the runtime
 * type to the ListItem or MiscWrapper overload, and any other type leaves the views unchanged.
 * Tapping the card reports the title currently shown to the shared SelectionListener.
 */
package dev.into.soundboard.main.viewholder

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.model.ListItem
import dev.into.soundboard.main.model.MiscWrapper
import dev.into.soundboard.main.util.SelectionListener
import dev.into.soundboard.main.util.SoundBoard
import dev.into.soundboard.main.util.WrapContentLinearLayoutManager

class MiscViewHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int, val listener: SelectionListener?): RecyclerView.ViewHolder(inflater.inflate(res, parent, false)) {

    private val context: Context = parent.context
    /**
     * Every view is a nullable lookup used through ?., so a layout that lacks one of these ids
     * skips that step rather than failing.
     */
    private val card = itemView.findViewById<FrameLayout?>(R.id.catCard)
    private val icon = itemView.findViewById<ImageView?>(R.id.catIcon)
    private val title = itemView.findViewById<TextView?>(R.id.catTitle)
    private val recyclerView = itemView.findViewById<RecyclerView?>(R.id.containerRV)

    init {
        // The title is read when the card is tapped, so the tag sent is whatever the latest bind
        // displayed.
        card?.setOnClickListener { listener?.tagSelected(title?.text.toString()) }
    }

    fun bind(item: Any) {
        when (item) {
            is ListItem -> bind(item)
            is MiscWrapper -> bind(item)
        }
    }

    fun bind(item: ListItem) {
        // The icon resource is tinted with the accent colour through the tintedWith extension
        // below before it is shown.
        icon?.setImageDrawable(item.iconRes.tintedWith(R.color.colorAccent))
        title?.text = context.getString(item.title)
    }

    fun bind(miscWrapper: MiscWrapper) {
        // A new layout manager and adapter are created on every bind, replacing whatever the
        // nested list showed for the previous item.
        recyclerView?.layoutManager = WrapContentLinearLayoutManager(context)
        recyclerView?.adapter =
            SoundListAdapter(miscWrapper.items, SoundBoard.castSession, listener)
    }

    // Loads this drawable resource and tints it with the given color resource
    fun Int.tintedWith(color: Int): Drawable {
        val drawable = DrawableCompat.wrap(AppCompatDrawableManager.get().getDrawable(context, this))
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(ContextCompat.getColor(context, color)))
        return drawable
    }
}
