/*
 * Shows a single button row in the sound list that asks the adapter's listener to act on the
 * selected effects, either sharing or downloading them. bind takes the adapter's listener and a
 * String tag that picks the button's mode and label. The click handler, set once in init, forwards
 * whatever mode the last bind stored.
 */
package dev.into.soundboard.main.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import com.google.android.gms.cast.framework.CastSession
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.util.FOR_DOWNLOAD
import dev.into.soundboard.main.util.FOR_SHARE
import dev.into.soundboard.main.util.SelectionListener

class ActionButtonViewHolder(inflater: LayoutInflater, parent: ViewGroup, res:Int ): SoundHolder(inflater, parent, res){
    private val button: Button = itemView.findViewById(R.id.downloadButton)
    private var listener: SelectionListener? = null

    // FOR_DOWNLOAD or FOR_SHARE
    var buttonType:Int = FOR_DOWNLOAD

    init {
        button.setOnClickListener {
            // The listener is looked up at click time, so a click before bind does nothing, and
            // the stored buttonType is passed through with no effect.
            listener?.effectSelected(selectedFor = buttonType)
        }
    }

    override fun performAction() {

    }

    override fun unSelect() {
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        listener = adapter.listener
        // Non-String data leaves the mode and label from the previous bind untouched, though the
        // listener is still refreshed.
        if (data is String) {
            when {
                data == "share" -> {
                    buttonType = FOR_SHARE
                    button.text = context.getString(R.string.share_selected_list)
                }
                data == "download" -> {
                    buttonType = FOR_DOWNLOAD
                    button.text = context.getString(R.string.download_selected_list)
                }
                else -> {
                    // Any other tag falls back to download mode but keeps whatever label the
                    // button already showed.
                    buttonType = FOR_DOWNLOAD
                }
            }
        }
    }
}
