/*
 * Shows one showcase as a card with a title and a remotely loaded image, and reports the bound
 * showcase when the card is tapped. bind stores the item and starts the image load. reAttached
 * repeats that load for the stored item so the image can be shown again. Glide keeps the decoded
 * resource in its disk cache and cross-fades it in.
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

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.Showcase
import dev.into.soundboard.main.util.ShowcaseSelectedListener

class ShowcaseViewHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int, listener: ShowcaseSelectedListener?): RecyclerView.ViewHolder(inflater.inflate(res, parent, false)) {

    private val context: Context = parent.context
    /**
     * These lookups are declared non-null, so the layout must contain all three ids or
     * construction fails.
     */
    private val card: FrameLayout = itemView.findViewById(R.id.card)
    private val title: TextView = itemView.findViewById(R.id.showcaseTitle)
    private val image: ImageView = itemView.findViewById(R.id.showcaseImage)
    /**
     * Starts as a default Showcase, so a tap before bind passes that default to the listener.
     */
    var showcase = Showcase()

    init {
        card.setOnClickListener { listener?.selected(showcase) }
    }

    fun bind(item: Showcase) {
        showcase = item
        title.text = item.title
        Glide.with(context)
            .load(showcase.imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image)
    }

    /**
     * Loads the image of the showcase stored by the last bind, or of the default object if bind
     * has not run yet.
     */
    fun reAttached() {
        Glide.with(context)
            .load(showcase.imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image)
    }

    // Loads this drawable resource and tints it with the given color resource
    fun Int.tintedWith(color: Int): Drawable {
        val drawable = DrawableCompat.wrap(AppCompatDrawableManager.get().getDrawable(context, this))
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(ContextCompat.getColor(context, color)))
        return drawable
    }
}
