/*
 * Shows one bubble as an image button that can be popped to play its sound and report it to the
 * adapter's listener. bind swaps in the row's Bubble and the adapter, and the click handler set in
 * init acts on whichever bubble was bound last.
 */
package dev.into.soundboard.main.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import com.google.android.gms.cast.framework.CastSession
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.model.Bubble

class BubblePopViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup,
    res: Int
) : SoundHolder(inflater, parent, res) {

    private var bubble: Bubble = Bubble()
    private val bubbleButton = itemView.findViewById<ImageButton>(R.id.bubble_button)

    init {
        bubbleButton.setOnClickListener {
            // The image change, sound, listener call and disabling all run in the callback passed
            // to pop, so the image reflects poppedState as pop leaves it.
            bubble.pop {
                bubbleButton.setImageResource(bubble.poppedState)
                bubble.soundEffect.play(context)
                adapter?.listener?.effectSelected(bubble.soundEffect.simple, 1)
                it.isEnabled = false
            }
        }
    }

    override fun performAction() {
    }

    override fun unSelect() {
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        if (data is Bubble) {
            bubble = data
            this.adapter = adapter
            // The image and the button's enabled state come from the bubble's state, so a recycled
            // row shows popped or unpopped correctly.
            bubbleButton.setImageResource(bubble.poppedState)
            bubbleButton.isEnabled = bubble.poppedState == R.mipmap.un_popped
        }
    }
}
