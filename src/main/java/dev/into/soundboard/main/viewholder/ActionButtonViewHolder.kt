package dev.into.soundboard.main.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import com.google.android.gms.cast.framework.CastSession
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.util.SelectionListener

class ActionButtonViewHolder(inflater: LayoutInflater, parent: ViewGroup, res:Int ): SoundHolder(inflater, parent, res){
    private val button: Button = itemView.findViewById(R.id.downloadButton)
    private var listener: SelectionListener? = null

    // can be 3 = download, 5 = share
    var buttonType:Int = 3

    init {
        button.setOnClickListener {
            // The listener is looked up at click time, so a click before bind does nothing, and
            // the stored buttonType (3 or 5) is passed through with no effect.
            listener?.effectSelected(selectedFor = buttonType)
        }
    }

    override fun performAction() {

    }

    override fun unSelect() {
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        listener = adapter.listener
        // Non-String data leaves buttonType and the button text as they were, so a recycled holder
        // keeps its previous label.
        if (data is String) {
            when {
                data == "share" -> {
                    buttonType = 5
                    button.text = context.getString(R.string.share_selected_list)
                }
                data == "download" -> {
                    buttonType = 3
                    button.text = context.getString(R.string.download_selected_list)
                }
                else -> {
                    // Unknown strings fall back to download but keep whatever text the button
                    // already shows.
                    buttonType = 3
                }
            }
        }
    }
}
