/*
 * Drives one sound-effect row of a list: bind stores the adapter, cast session and SoundEffect,
 * then sets badges and buttons from the effect's state. Tapping the title outside multi-select and
 * merge mode calls prepareSoundEffect, which sends the clip to any cast session, writes the file,
 * refreshes every row and plays through the shared SoundBoard.player. While it plays, a Timer
 * moves a progress bar made of the left and right views. Most other buttons report the effect
 * through adapter.listener.effectSelected with a purpose constant. bind must run before any click,
 * since the handlers read effect and adapter.
 */
package dev.into.soundboard.main.viewholder

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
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
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.PAYLOAD_UNSELECTED
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.longToastWith
import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.model.EffectPlayBackState
import dev.into.soundboard.main.model.ListItem
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.shortToastWith
import dev.into.soundboard.main.toggleVisibility
import dev.into.soundboard.main.ui.MainActivity
import dev.into.soundboard.main.util.FOR_INFO
import dev.into.soundboard.main.util.FOR_PLAYLIST
import dev.into.soundboard.main.util.FOR_RINGTONE
import dev.into.soundboard.main.util.FOR_SHARE_VIDEO
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SoundBoard
import java.util.Timer
import java.util.TimerTask

/**
 * Members such as name, card, newBadge, effect, adapter, context and applyToUI are not declared
 * here and are used as inherited from SoundHolder.
 */
class SoundEffectHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int) : SoundHolder(inflater, parent, res) {

    lateinit var downloaded: ImageButton
    lateinit var starred: ImageButton
    private lateinit var requested: ImageButton
    private lateinit var shared: ImageButton
    lateinit var playCount: TextView
    private lateinit var ringtone: ImageButton
    private lateinit var createVideo: ImageButton
    private lateinit var info: ImageButton
    /**
     * left and right form the progress bar through their layout weights and stay hidden until the
     * first tap on the title.
     */
    lateinit var left: View
    lateinit var right: View

    /**
     * Set on every bind; while it is null, castMedia still builds the media info but loads
     * nothing.
     */
    private var castSession: CastSession? = null

    init {
        left = itemView.findViewById(R.id.left)
        right = itemView.findViewById(R.id.right)
        left.visibility = View.GONE
        right.visibility = View.GONE
        downloaded = itemView.findViewById(R.id.downloaded)
        starred = itemView.findViewById(R.id.starred)
        requested = itemView.findViewById(R.id.requested)
        shared = itemView.findViewById(R.id.share)
        playCount = itemView.findViewById(R.id.playCount)
        ringtone = itemView.findViewById(R.id.ringtone)
        createVideo = itemView.findViewById(R.id.transcode)
        info = itemView.findViewById(R.id.info)
        // name!! throws if the layout has no title view; text auto-sizes from 12 to 18 dip in
        // steps of 2.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(name!!, 12, 18, 2, TypedValue.COMPLEX_UNIT_DIP)
        requested.setImageDrawable(tintedWith(R.drawable.ic_room_service_black_24dp, R.color.colorAccent))
        starred.setImageDrawable(tintedWith(R.drawable.ic_star_border_black_24dp, R.color.colorAccent))
        downloaded.setImageDrawable(tintedWith(R.drawable.ic_offline_pin_black_24dp, R.color.colorAccent))
        shared.setImageDrawable(tintedWith(R.drawable.ic_menu_share, R.color.colorAccent))
        info.setImageDrawable(tintedWith(R.drawable.ic_info_outline_black_24dp, R.color.colorAccent))
        ringtone.setImageDrawable(tintedWith(R.drawable.ic_notifications_active_black_24dp, R.color.colorAccent))
        createVideo.setImageDrawable(tintedWith(R.drawable.ic_ondemand_video_black_24dp, R.color.colorAccent))
        playCount.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        name?.setOnClickListener {
            // In multi-select or merge mode a tap selects the row and reports FOR_PLAYLIST instead
            // of playing.
            if (!SoundBoard.multiSelectionMode && !MainActivity.mergeModeEnabled) {
                // Each tap makes its own Timer, which is cancelled once prepareSoundEffect reports
                // true.
                val timer = Timer()
                left.visibility = View.VISIBLE
                right.visibility = View.VISIBLE
                prepareSoundEffect {
                    // true means playback finished or the download failed, so the bar is set full;
                    // false means playback started.
                    if (it) {
                        timer.cancel(); effectProgress(100f)
                    } else {
                        // The first progress update comes after 50 ms, then one every 20 ms.
                        timer.scheduleAtFixedRate(object : TimerTask() {
                            override fun run() {
                                name?.post {
                                    // The task runs off the main thread, so the update is posted
                                    // to the title view; at 1500 ms of 3000 ms the value is
                                    // 1500*100.0/3000+0.5 = 50.5.
                                    effectProgress((SoundBoard.player.currentPosition * 100.0 / SoundBoard.player.duration + 0.5).toFloat())
                                }
                            }
                        }, 50L, 20L)
                    }
                }
                // The hint toast depends on LocalData's first-time check for the "playingsound"
                // key and appears only when the file is not yet on disk.
                if (!effect.isDownloaded(context) && LocalData.with(context).isFirstTimeOf("playingsound")) longToastWith(R.string.toast_first_play_download, context)
            } else {
                selectEffect()
                adapter?.listener?.effectSelected(effect.simple, FOR_PLAYLIST)
            }
        }
        name?.setOnLongClickListener {
            // A downloaded effect reveals four buttons, any other effect two; the buttons are
            // toggled, so a second long press hides them again.
            if (effect.isDownloaded(context)) revealButtons(arrayOf(downloaded, starred, shared, createVideo)) else revealButtons(arrayOf(starred, shared))
            // The info button is toggled only when the effect has info.
            effect.info?.let { info.toggleVisibility() }
            true
        }
        shared.setOnClickListener { effect.share(context) }
        shared.setOnLongClickListener { effect.share(context, true); true }
        requested.setOnClickListener { shortToastWith(R.string.toast_info_request, context) }
        starred.setOnClickListener {
            // The callback gets the new starred state; false falls back to the outline star.
            effect.toggleStar(context) {
                val unstar = tintedWith(R.drawable.ic_star_border_black_24dp, R.color.colorAccent)
                val star = if (it) tintedWith(R.drawable.ic_star_black_24dp, R.color.colorAccent) else unstar
                beginDelayedTransition()
                starred.setImageDrawable(star)
            }
        }
        // playCount, downloaded and ringtone share space, so one toggle swaps which of them shows.
        playCount.setOnClickListener {
            beginDelayedTransition()
            downloaded.toggleVisibility()
            playCount.toggleVisibility()
            ringtone.toggleVisibility()
        }
        downloaded.setOnClickListener {
            // The play count text is refreshed before it is shown.
            playCount.text = effect.played
            beginDelayedTransition()
            downloaded.toggleVisibility()
            playCount.toggleVisibility()
            ringtone.toggleVisibility()
        }
        ringtone.setOnClickListener {
            adapter?.listener?.effectSelected(effect.simple, FOR_RINGTONE)
        }
        info.setOnClickListener {
            adapter?.listener?.effectSelected(effect.simple, FOR_INFO)
        }
        // Only API levels above JELLY_BEAN_MR1 get a handler on the video button.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            createVideo.setOnClickListener {
                adapter?.listener?.effectSelected(effect.simple, FOR_SHARE_VIDEO)
            }
        }
    }


    // Splits the row between the left and right views by layout weight
    internal fun effectProgress(percentage: Float) {
        // The two weights always add up to 100; 30 gives left 30 and right 70.
        left.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, percentage)
        right.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100f - percentage)
    }

    /**
     * Repaints the title every 20 ms after a 100 ms delay and cancels its own timer as soon as the
     * player is no longer playing.
     */
    private fun startKaraokeEffect() {
        val timer = Timer()
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (SoundBoard.player.isPlaying) name?.post {
                    name?.let {
                        karaokeEffect(it)
                    }
                } else
                    timer.cancel()
            }
        }, 100L, 20L)
    }

    /**
     * Colours a prefix of the label white, in proportion to how far the player has got.
     */
    internal fun karaokeEffect(label: TextView) {
        val spannable = SpannableString(label.text.toString())
        val position = SoundBoard.player.currentPosition
        val duration = SoundBoard.player.duration
        val count = label.length()
        // The end index is computed as count*position/duration; 10 characters at 1500 of 3000 ms
        // whiten characters 0 to 4.
        spannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, count * position / duration, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        label.clearFocus()
        // setTextKeepState replaces the text and keeps the current selection.
        label.setTextKeepState(spannable)
    }

    internal fun prepareSoundEffect(prepared: (Boolean) -> Unit) {
        try {
            // The bar is set full before anything else, so the row shows no partial progress while
            // preparing.
            effectProgress(100f)
            // Casting starts before the local file is written and does not wait for it.
            castMedia(castSession)
            // The UI state and the file write are posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                applyToUI(EffectPlayBackState.PREPARING)
                // The callback reports whether a download was started and whether the file is now
                // available.
                effect.writeFile(context) { downloadStarted, downloadSuccessful ->
                    if (downloadSuccessful) {
                        // While the play count is shown, the downloaded badge stays hidden because
                        // the two share a slot; a fresh download animates the badge in, a file
                        // already on disk shows it at once.
                        if (playCount.visibility == View.GONE) if (downloadStarted) animateTo(downloaded, View.VISIBLE) else downloaded.visibility = View.VISIBLE
                        card?.post {
                            // Every row is refreshed with PAYLOAD_UNSELECTED before this effect
                            // plays.
                            adapter?.notifyItemRangeChanged(0, adapter!!.itemCount, PAYLOAD_UNSELECTED)
                            // The first callback is treated as the start of playback and the
                            // second as its end, giving prepared(false) and then prepared(true).
                            effect.play(context, {
                                prepared(false)
                                // The PLAYING state is applied 50 ms after start.
                                card?.postDelayed({ applyToUI(EffectPlayBackState.PLAYING) }, 50)

                            }, {
                                prepared(true)
                                playCount.text = effect.played
                                // The IDLE_OR_PAUSED state is applied 200 ms after the end.
                                card?.postDelayed({ applyToUI(EffectPlayBackState.IDLE_OR_PAUSED) }, 200)

                            })
                        }
                    } else {
                        applyToUI(EffectPlayBackState.ERROR)
                        logWith("${effect.clipUrl} ${effect.url}", "SoundEffectHolder")
                        longToastWith(R.string.toast_error_downloading, context)
                        // Nothing plays, so the tap's timer is cancelled at once.
                        prepared(true)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception here is only logged and prepared is not called, so the caller's timer
            // is never started.
            logWith("exception $e", "SoundEffectError")

        }
    }

    /**
     * One transition covers all the visibility changes, so they animate together.
     */
    private fun revealButtons(views: Array<View>) {
        beginDelayedTransition()
        views.forEach() {
            it.toggleVisibility()
        }
    }

    internal fun animateTo(view: View, endVisibility: Int) {
        beginDelayedTransition()
        view.visibility = endVisibility
    }

    internal fun beginDelayedTransition() {
        val transition = AutoTransition()
        transition.setDuration(300)
        // card!! throws if the row has no card; the 300 ms AutoTransition animates the next layout
        // changes inside the card.
        TransitionManager.beginDelayedTransition(card!!, transition)
    }

    /**
     * Sends a buffered audio/mp3 stream of clipUrl to the receiver, with the app name as title and
     * the effect name as subtitle; load autoplays from position 0, and play is then called as
     * well.
     */
    private fun castMedia(castSession: CastSession?) {
        val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, context.getString(R.string.app_name))
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, effect.name)
        mediaMetadata.addImage(WebImage(Uri.parse("https://cast.example/randommemes/webimage.png")))
        val mediaInfo = MediaInfo.Builder(effect.clipUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/mp3")
                .setMetadata(mediaMetadata).build()
        castSession?.remoteMediaClient?.load(mediaInfo, true, 0)
        castSession?.remoteMediaClient?.play()
    }

    /**
     * Plays the row without a tap, after a 50 ms delay; here progress updates start after 100 ms
     * and repeat every 50 ms.
     */
    override fun performAction() {
        val timer = Timer()
        Handler(Looper.getMainLooper()).postDelayed({
            prepareSoundEffect {
                if (it) {
                    timer.cancel()
                    effectProgress(100f)
                } else
                    timer.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            name?.post {
                                effectProgress((SoundBoard.player.currentPosition * 100.0 / SoundBoard.player.duration + 0.5).toFloat())
                            }
                        }
                    }, 100L, 50L)
            }
        }, 50)
    }

    /**
     * Resets the row to the idle look.
     */
    override fun unSelect() {
        applyToUI(EffectPlayBackState.IDLE_OR_PAUSED)
    }

    /**
     * adapter and castSession are replaced on every bind, but the row only changes when data is a
     * SoundEffect.
     */
    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        this.adapter = adapter
        this.castSession = castSession
        if (data is SoundEffect) {
            effect = data
            applyToUI(effect.playBackState(context))
            applyEffectToUI()
            // Recycled rows start collapsed, with the share button and play count hidden whatever
            // their last state.
            shared.visibility = View.GONE
            playCount.visibility = View.GONE
        }
    }

    private fun applyEffectToUI() {
        name?.text = effect.name
        // A starred effect shows the filled star; otherwise the star button stays hidden until a
        // long press.
        if (effect.isStarred(context)) {
            starred.visibility = View.VISIBLE
            starred.setImageDrawable(tintedWith(R.drawable.ic_star_black_24dp, R.color.colorAccent))
        } else {
            starred.visibility = View.GONE
        }
        requested.visibility = if (effect.isRequested()) View.VISIBLE else View.GONE
        // The downloaded badge reflects whether the file is on disk at bind time.
        downloaded.visibility = if (effect.isDownloaded(context)) View.VISIBLE else View.GONE
        if (MainActivity.selected === ListItem.EffectListFilter.SHARED) shared.visibility = View.GONE
        newBadge?.visibility = effect.isRecentlyAdded(context).isVisible
        info.visibility = if (effect.info == null) View.GONE else View.VISIBLE
    }

    /**
     * Wraps the drawable with DrawableCompat so the tint list can be applied on every supported
     * API level.
     */
    fun tintedWith(drawableId: Int, colorId: Int): Drawable {
        val drawable = DrawableCompat.wrap(AppCompatDrawableManager.get().getDrawable(context, drawableId))
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(ContextCompat.getColor(context, colorId)))
        return drawable
    }
}
