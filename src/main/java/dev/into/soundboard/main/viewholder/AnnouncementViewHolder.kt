/*
 * Renders an announcement card with a title, body, hit counter and optional link, and keeps the
 * counter live while the row is attached. bind copies the announcement's fields and stores its
 * database reference. attached and detached then add and remove the value listener on that
 * reference, so live counts reach hitCount only between those two calls. The listener is
 * registered only if bind has set hitRef before attached runs.
 */
package dev.into.soundboard.main.viewholder

import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.TextViewCompat
import com.google.android.gms.cast.framework.CastSession
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.model.Announcement

class AnnouncementViewHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int) : SoundHolder(inflater, parent, res) {

    val title = itemView.findViewById<TextView>(R.id.title)
    val content = itemView.findViewById<TextView>(R.id.content)
    var annCard = itemView.findViewById<CardView>(R.id.announcement_card)
    val hitCount = itemView.findViewById<TextView>(R.id.hitCount)
    var hitRef: DatabaseReference? = null

    init {
        // Title text scales between 12 and 22 dip in steps of 2, and the body between 10 and 22,
        // so longer announcements shrink to fit the card.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                title, 12, 22, 2, TypedValue.COMPLEX_UNIT_DIP)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                content, 10, 22, 2, TypedValue.COMPLEX_UNIT_DIP)

    }

    override fun performAction() {
    }

    override fun unSelect() {
    }

    private val hitListener = object : ValueEventListener {
        override fun onDataChange(snap: DataSnapshot) {
            // Each database change overwrites the count set in bind with the live value.
            hitCount.text = snap.getValue(Long::class.java).toString()
        }

        override fun onCancelled(error: DatabaseError) {

        }
    }

    override fun attached() {
        hitRef?.addValueEventListener(hitListener)
        super.attached()
    }

    override fun detached() {
        // Removing the listener on detach stops updates to a view that may later be rebound to
        // another announcement.
        hitRef?.removeEventListener(hitListener)
        super.detached()
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        if (data is Announcement) {

            title.text = data.title
            content.text = data.content
            hitCount.text = data.hits.toString()
            hitRef = data.hitRef
            // With an empty link the card gets no click handler, so a recycled card drops the
            // previous announcement's one.
            annCard.setOnClickListener(null)
            if (data.link.isNotEmpty()) {
                annCard.setOnClickListener {
                    val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(data.link)
                    )
                    context.startActivity(intent)
                }
            }
        }
    }
}
