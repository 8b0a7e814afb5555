/*
 * Shows one tag as a clickable card whose background marks selection: colorPrimary when selected,
 * colorAccent otherwise. The selection is global through SoundBoard.selectedTag. A click sets it
 * and bind compares against it, so a recycled row reflects the current selection rather than that
 * of its previous tag.
 */
package dev.into.soundboard.main.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.android.gms.cast.framework.CastSession

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.util.SoundBoard

class TagHolder(inflater: LayoutInflater, parent: ViewGroup, @LayoutRes res: Int) : SoundHolder(inflater, parent, res) {
    private var tag = ""
    private val tagView: TextView = itemView.findViewById(R.id.tag)
    private val tagCard: CardView = itemView.findViewById(R.id.cardView)

    init {
        // The listener is told first and only then is SoundBoard.selectedTag updated, so code run
        // inside tagSelected still sees the previous selection there.
        tagCard.setOnClickListener {
            this.adapter?.listener?.tagSelected(tag)
            SoundBoard.selectedTag = tag
        }
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        this.adapter = adapter
        // data must be a String; anything else throws ClassCastException here.
        tag = data as String

        tagView.text = tag
        defaultState()
    }

    private fun defaultState() {
        selected(false)
        if (SoundBoard.selectedTag == tag)
            selected(true)
    }

    override fun performAction() {
        selected(true)
    }

    override fun unSelect() {
        selected(false)
    }

    private fun selected(selected: Boolean = true) {
        tagCard.setCardBackgroundColor(ContextCompat.getColor(context, if (selected) R.color.colorPrimary else R.color.colorAccent))
    }
}
