/*
 * Shows two live counters, plays and shares, read from the Firebase Realtime Database paths
 * stats/played/randommemes and stats/shared/randommemes. attached registers one listener object on
 * both references and detached removes it from both, so the counters update only while the holder
 * is attached. The listener tells the two stats apart by the parent key of each snapshot. The two
 * icons are tinted once, at construction. bind, performAction and unSelect are empty, so only the
 * listener sets the counter text.
 */
package dev.into.soundboard.main.viewholder

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.google.android.gms.cast.framework.CastSession
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter

import java.text.NumberFormat
import java.util.Locale

/**
 * These keys serve twice: as path segments under stats, and as the values matched against a
 * snapshot's parent key in onDataChange, so renaming one changes both.
 */
const val PLAYED_STAT = "played"
const val SHARED_STAT = "shared"

class StatViewHolder(inflater: LayoutInflater, parent: ViewGroup, @LayoutRes res: Int) : SoundHolder(inflater, parent, res) {

    private val played: TextView = itemView.findViewById(R.id.statPlayed)
    private val shared: TextView = itemView.findViewById(R.id.statShared)

    private val playedImage : ImageView = itemView.findViewById(R.id.playImage)
    private val sharedImage : ImageView = itemView.findViewById(R.id.shareImage)

    init {
        playedImage.setImageDrawable(tintedWith(R.drawable.ic_play_arrow_black_24dp, R.color.colorAccent))
        sharedImage.setImageDrawable(tintedWith(R.drawable.ic_menu_share, R.color.colorAccent))
    }

    var statsPlayedRef: DatabaseReference
    var statsSharedRef: DatabaseReference

    init {
        val statsRef = FirebaseDatabase.getInstance().reference.child("stats")
        statsPlayedRef = statsRef.child(PLAYED_STAT).child("randommemes")
        statsSharedRef = statsRef.child(SHARED_STAT).child("randommemes")
    }

    /**
     * Each attach adds the listener to both references, and detached takes it off both, so no
     * updates reach the views while the holder is detached.
     */
    override fun attached() {
        statsPlayedRef.addValueEventListener(statEventListener)
        statsSharedRef.addValueEventListener(statEventListener)
        super.attached()
    }

    override fun detached() {
        statsPlayedRef.removeEventListener(statEventListener)
        statsSharedRef.removeEventListener(statEventListener)
        super.detached()
    }

    /**
     * Wraps the drawable so DrawableCompat can apply a tint list built from one colour resource,
     * which gives the same tint in every view state.
     */
    fun tintedWith(@DrawableRes resId: Int, @ColorRes color: Int): Drawable {
        val drawable = DrawableCompat.wrap(AppCompatDrawableManager.get().getDrawable(context, resId))
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(ContextCompat.getColor(context, color)))
        return drawable
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {

    }

    override fun performAction() {

    }

    override fun unSelect() {

    }

    private val statEventListener = object : ValueEventListener {
        override fun onDataChange(snap: DataSnapshot) {
            // snap.ref ends in played/randommemes or shared/randommemes, so its parent key names
            // the stat; a missing parent gives an empty key that matches neither branch and is
            // ignored.
            val stat = snap.ref.parent?.key ?: ""
            // A missing or null value shows as 0. The count is formatted for the device locale, so
            // 12345 becomes 12,345 under an English locale.
            val value: Long = snap.getValue(Long::class.java) ?: 0L
            val formatted = NumberFormat.getNumberInstance(Locale.getDefault()).format(value)

            when (stat){
                PLAYED_STAT -> played.text = formatted
                SHARED_STAT -> shared.text = formatted
            }
        }

        override fun onCancelled(error: DatabaseError) {}
    }
}
