/*
 * Shows a single reference tag as an auto-sizing label, and tapping it reports that tag to the
 * adapter's listener.
 */
package dev.into.soundboard.main.viewholder

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.widget.TextViewCompat

import com.google.android.gms.cast.framework.CastSession

import dev.into.soundboard.main.adapter.SoundListAdapter

class ReferenceTagHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int): SoundHolder(inflater, parent, res) {

    var tag = ""

    init {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            name!!, 12, 28, 2, TypedValue.COMPLEX_UNIT_DIP
        )

        // The adapter is only set in bind, so a tap before the first bind does nothing.
        name?.setOnClickListener { adapter?.listener?.tagSelected(tag) }
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        this.adapter = adapter
        // Data must be a String, and anything else throws here.
        this.tag = data as String
        name?.text = tag
    }

    override fun performAction() {
        // Do nothing
    }

    override fun unSelect() {
        // Do nothing
    }
}
