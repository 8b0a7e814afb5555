/*
 * A category row in a RecyclerView. bind shows the item's icon, tinted with the accent colour, and
 * its title, and stores the item's filter. Tapping the card passes that stored filter to the
 * CategorySelectionListener. The filter starts as ALL, so a tap before any bind reports ALL.
 */
package dev.into.soundboard.main.viewholder

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.ListItem
import dev.into.soundboard.main.model.ListItem.EffectListFilter.ALL
import dev.into.soundboard.main.util.CategorySelectionListener

class ListItemViewHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int,
                         listener: CategorySelectionListener?) :
        RecyclerView.ViewHolder(inflater.inflate(res, parent, false)) {
    /**
     * Taken from the parent and used to resolve the title string, the drawable and the tint
     * colour.
     */
    private val context: Context = parent.context
    private val card = itemView.findViewById<FrameLayout>(R.id.catCard)
    private val catIcon = itemView.findViewById<ImageView>(R.id.catIcon)
    private val catTitle = itemView.findViewById<TextView>(R.id.catTitle)
    /**
     * Read at click time rather than captured in the listener, so a rebound holder reports its
     * current item's filter.
     */
    var filter = ALL

    init {
        // Set once per holder; if the listener is null, taps do nothing.
        card.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.catFilterSelected(filter)
            }
        })
    }

    fun bind(item: ListItem) {
        catIcon.setImageDrawable(tintedWith(item.iconRes, R.color.colorAccent))
        catTitle.text = context.getString(item.title)
        filter = item.filter
    }

    /**
     * A single-colour ColorStateList gives the icon the same tint in every view state.
     */
    fun tintedWith(@DrawableRes iconRes: Int, @ColorRes color: Int): Drawable {
        // Wrapping lets the tint apply on older platform versions as well.
        val drawable = DrawableCompat.wrap(AppCompatDrawableManager.get().getDrawable(context, iconRes))
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(ContextCompat.getColor(context, color)))
        return drawable
    }
}
