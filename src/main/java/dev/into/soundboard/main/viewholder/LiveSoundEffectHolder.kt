/*
 * Shows one live sound effect in a list row and plays it when tapped. bind stores the adapter,
 * cast session and effect, then points statsRef at the effect's "stats" child and attaches a
 * Firebase listener that keeps the play and share counts current; detached removes that listener
 * again. A tap, or performAction, runs prepareSoundEffect, which sends the clip to any cast
 * session, writes the effect's file and then plays it. A Timer polls SoundBoard.player to move a
 * two-part progress bar until the completion callback cancels it.
 */
package dev.into.soundboard.main.viewholder

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.common.images.WebImage
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.PAYLOAD_UNSELECTED
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.longToastWith
import dev.into.soundboard.main.model.EffectPlayBackState
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.toggleVisibility
import dev.into.soundboard.main.ui.MainActivity
import dev.into.soundboard.main.util.SoundBoard
import java.util.Timer
import java.util.TimerTask

class LiveSoundEffectHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int) : SoundHolder(inflater, parent, res) {

    private val playCount: TextView = itemView.findViewById(R.id.playCount)
    private val playIcon: ImageView = itemView.findViewById(R.id.playIcon)
    private val shareCount: TextView = itemView.findViewById(R.id.shareCount)
    private val shareIcon: ImageView = itemView.findViewById(R.id.shareIcon)
    /**
     * left and right share their parent's width by weight, and effectProgress keeps their weights
     * summing to 100, so left's weight is the percentage shown as played.
     */
    private val left: View = itemView.findViewById(R.id.left)
    private val right: View = itemView.findViewById(R.id.right)


    /**
     * Reference the stats listener is registered on; bind replaces it for each new effect.
     */
    private var statsRef: DatabaseReference? = null
    private var castSession: CastSession? = null

    /**
     * Copies played and shared into the count views and tells the adapter's listener; a snapshot
     * that maps to null leaves the counts unchanged.
     */
    private val statListener = object : ValueEventListener {
        override fun onDataChange(snap: DataSnapshot) {
            val stats = snap.getValue(SoundEffect.Stats::class.java)
            stats?.let {
                playCount.text = it.played.toString()
                shareCount.text = it.shared.toString()
                adapter?.listener?.statsChanged()
            }
        }

        override fun onCancelled(error: DatabaseError) {
            // Stats stay as they are when the listener is cancelled
        }
    }

    init {
        name!!.apply {
            // Auto-sizes the name between 12 and 18 dp in steps of 2.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 12,18,2, TypedValue.COMPLEX_UNIT_DIP)
        }
        // Both icons are loaded through the tintedWith extension below, so they take the accent
        // color.
        playIcon.setImageDrawable(R.drawable.ic_play_arrow_black_24dp.tintedWith(R.color.colorAccent))
        shareIcon.setImageDrawable(R.drawable.ic_menu_share.tintedWith(R.color.colorAccent))
        // In merge mode a tap only selects the row. Otherwise done(false), called when playback
        // starts, schedules polling every 20 ms after a 50 ms delay, and done(true) cancels the
        // timer and fills the bar.
        name?.setOnClickListener {
            if (MainActivity.mergeModeEnabled) {
                selectEffect()
            } else {
                val timer = Timer()
                val done: (Boolean) -> Unit = { complete ->
                    if (complete) {
                        timer.cancel()
                        effectProgress(100f)
                    } else {
                        timer.scheduleAtFixedRate(object : TimerTask() {
                            override fun run() {
                                // TimerTask runs on the timer's own thread, so the layout change
                                // is posted to the view's thread.
                                name?.post {
                                    // Example: position 1500 ms of duration 3000 ms gives
                                    // 1500*100/3000 + 0.5 = 50.5, which becomes left's weight.
                                    val progressPercent =
                                        ((SoundBoard.player.currentPosition.toDouble() * 100 / SoundBoard.player.duration.toDouble()) + .5)
                                    effectProgress(progressPercent.toFloat())
                                }
                            }
                        }, 50, 20)
                    }
                }
                prepareSoundEffect(done)
            }
        }
        // Tapping the play count toggles its visibility with the shared 300 ms animation.
        playCount.setOnClickListener {
            beginDelayedTransition()
            playCount.toggleVisibility()
        }
    }

    /**
     * Updates the sound effect playback progress
     * @param percentage progress percentage to move progressbar to
     */
    private fun effectProgress(percentage: Float) {
        // Example: 30f gives left weight 30 and right weight 70; 100f gives the whole width to
        // left.
        left.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, percentage)
        right.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - percentage)
    }


    /**
     * Sets up the UI for preparing and playing sound effect
     * Writes media files and handles playing the sound
     */
    private fun prepareSoundEffect(prepared: (Boolean) -> Unit) {
        try {
            // The bar is filled before preparation starts, so a stale partial bar from an earlier
            // play is not shown.
            effectProgress(100f)
            // cast media url to cast devices
            castMedia(castSession)
            // The UI state change and the file write are posted to the main looper, so they run
            // after this call returns.
            Handler(Looper.getMainLooper()).post {
                applyToUI(EffectPlayBackState.PREPARING)
                // The second callback argument reports whether the write succeeded; the first is
                // ignored.
                effect.writeFile(context) { _, ok ->
                    if (!ok) {
                        applyToUI(EffectPlayBackState.ERROR)
                        R.string.toast_error_downloading.longToastWith(context)
                        // On a failed write playback never starts; the done callback is told it is
                        // over, so the tap's timer is cancelled.
                        prepared(true)
                        return@writeFile
                    }
                    card?.post {
                        adapter?.let {
                            // Every row gets the PAYLOAD_UNSELECTED payload before this effect
                            // starts.
                            it.notifyItemRangeChanged(0, it.itemCount, PAYLOAD_UNSELECTED)
                        }
                        // The first lambda runs when playback starts: it starts the progress
                        // timer, and PLAYING follows 50 ms later. The second runs on completion:
                        // it stops the timer, and IDLE_OR_PAUSED follows after 200 ms.
                        effect.play(context, {
                            prepared(false)
                            card?.postDelayed({ applyToUI(EffectPlayBackState.PLAYING) }, 50L)
                        }, {
                            prepared(true)
                            card?.postDelayed({ applyToUI(EffectPlayBackState.IDLE_OR_PAUSED) }, 200)
                        })
                    }
                }
            }
        } catch (exception: Exception) {
            "exception $exception".logWith("SoundEffectError")
        }
    }

    /**
     * Reveals buttons under sound effect when item is clicked
     * @param buttons buttons belonging to particular sound effect
     */
    private fun revealButtons(buttons: Array<View>) {
        // All buttons toggle inside one transition, so they animate together.
        beginDelayedTransition()
        buttons.forEach {
            it.toggleVisibility()
        }
    }

    /**
     * Animate to end visibility state
     * @param button target button for animating visibility
     * @param endVisibility target visibility
     */
    private fun animateTo(button: View, endVisibility: Int) {
        beginDelayedTransition()
        button.visibility = endVisibility
    }

    /**
     * Begin animating visibility state of items
     * Animates visibility change over 300 ms
     */
    private fun beginDelayedTransition() {
        val transition = AutoTransition().apply { this.duration = 300L }
        // card must be non-null here, or the !! throws.
        TransitionManager.beginDelayedTransition(card!!, transition)
    }

    private fun castMedia(castSession: CastSession?) {
        // The cast receiver shows the app name as title and the effect's name as subtitle.
        val metaData = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, context.getString(R.string.app_name))
            putString(MediaMetadata.KEY_SUBTITLE, effect.name)
            addImage(WebImage(Uri.parse("https://media.example/randommemes/webimage.png")))
        }
        val mediaInfo = MediaInfo.Builder(effect.clipUrl)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("audio/mp3") // Music URL type
            .setMetadata(metaData)
            .build()
        // Does nothing without a session or remote client; otherwise the clip loads with autoplay
        // on, from position 0.
        castSession?.remoteMediaClient?.load(mediaInfo, true, 0)
        castSession?.remoteMediaClient?.play()
    }


    /**
     * Does the same as a non-merge tap, except the timer polls every 50 ms with no initial delay,
     * and preparation starts 50 ms later on the main looper.
     */
    override fun performAction() {
        val timer = Timer()
        val done: (Boolean) -> Unit = { complete ->
            if (complete) {
                timer.cancel()
                effectProgress(100f)
            } else {
                timer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        name?.post {
                            val progressPercent =
                                ((SoundBoard.player.currentPosition.toDouble() * 100 / SoundBoard.player.duration.toDouble()) + .5).toFloat()
                            effectProgress(progressPercent)
                        }
                    }
                }, 0, 50)
            }
        }
        Handler(Looper.getMainLooper()).postDelayed({
                    prepareSoundEffect(done)
                }, 50)
    }


    /**
     * Data that is not SoundEffect.Live leaves the effect and its views unchanged, though the
     * adapter and cast session are still replaced.
     */
    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        this.adapter = adapter
        this.castSession = castSession
        if (data is SoundEffect.Live) {
            effect = data.effect
            // statsRef is null when the effect has no dbRef, and then attached and detached add no
            // stats listener. The listener leaves the previous effect's ref first.
            statsRef?.removeEventListener(statListener)
            statsRef = effect.dbRef?.child("stats")
            // Called here so the new statsRef gets the listener even if the view is already
            // attached.
            attached()
            // The playback state comes from the effect itself, so a recycled row shows the state
            // of the effect it now holds.
            applyToUI(effect.playBackState(context))
            applyEffectToUI()
        }

    }

    /**
     * Resets this row to idle when another row starts playing.
     */
    override fun unSelect() {
        applyToUI(EffectPlayBackState.IDLE_OR_PAUSED)
    }

    override fun attached() {
        // Removed first, so an attach after bind does not add the listener twice.
        statsRef?.removeEventListener(statListener)
        statsRef?.addValueEventListener(statListener)
        super.attached()
    }

    /**
     * Stops stats updates for an off-screen row until attached runs again.
     */
    override fun detached() {
        statsRef?.removeEventListener(statListener)
        super.detached()
    }


    private fun applyEffectToUI() {
        name?.text = effect.name
        // Badge visibility follows effect.isRecentlyAdded for the current context.
        newBadge?.visibility = effect.isRecentlyAdded(context).isVisible
    }

    /**
     * Loads this drawable resource and tints it with the given color resource
     */
    fun Int.tintedWith(color: Int): Drawable {
        // The receiver Int is a drawable resource id. It is wrapped before tinting so the tint
        // applies through DrawableCompat, and the holder's context resolves both resources.
        val drawable = DrawableCompat.wrap(AppCompatDrawableManager.get().getDrawable(context, this))
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(ContextCompat.getColor(context, color)))
        return drawable
    }
}
