/*
 * A launchpad tile that plays its sound effect on tap and reports its position to the adapter's
 * listener on long press, or on tap when the effect has no URL. bind takes a two-element array of
 * the effect and its position, stores both, and shows the tile as playing if that effect is
 * downloaded and is the one last recorded as played. Each tap makes its own MediaPlayer and
 * prepares it asynchronously. When playback finishes, the player is released, the last-played
 * record is purged, the play is logged and the tile returns to idle.
 */
package dev.into.soundboard.main.viewholder

import android.media.MediaPlayer
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.TextViewCompat
import com.google.android.gms.cast.framework.CastSession
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.model.EffectPlayBackState.IDLE_OR_PAUSED
import dev.into.soundboard.main.model.EffectPlayBackState.PLAYING
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.SoundBoard
import java.io.IOException

class LaunchPadHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int) : TVSoundEffectHolder(inflater, parent, res) {
    /**
     * Set from the second element of bind's data and sent to the listener as a string tag.
     */
    var indexOfEffect = 0
    init {
        // Names shrink from 24 dp down to 12 dp in 2 dp steps so that long titles fit the tile.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(name!!, 12, 24, 2, TypedValue.COMPLEX_UNIT_DIP)

        name?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Effects without a playable URL are selected instead of played
                if (effect.url == "undefined") {
                    adapter?.listener?.tagSelected(indexOfEffect.toString())
                    return
                }
                // The tile shows as playing before preparation finishes; a failure to set the data
                // source reverts it to idle.
                applyToUI(PLAYING)

                // Each tap gets its own player, so quick repeated taps can overlap sounds.
                val player = MediaPlayer()

                try {
                    player.setDataSource(effect.soundUri(context))
                    // Prepared off the UI thread; the sound starts once it is ready.
                    player.setOnPreparedListener { it.start() }
                    player.prepareAsync()
                } catch (e: IOException) {
                    player.release()
                    applyToUI(IDLE_OR_PAUSED)
                    return
                }

                val id = effect.id
                // Recorded so that bind can show this tile as playing if the view is recycled and
                // rebound while the sound is still going.
                SoundBoard.lastPlayed = id

                player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                    override fun onCompletion(mp: MediaPlayer?) {
                        player.release()
                        // Purges with the id captured at tap time, because the holder may have
                        // been rebound to another effect before playback ends.
                        SoundBoard.purgeLastPlayed(id)
                        effect.logEffectPlay(context, "launchpad")
                        applyToUI(IDLE_OR_PAUSED)
                    }
                })
            }
        })

        name?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                adapter?.listener?.tagSelected(indexOfEffect.toString())

                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true
            }
        })
    }
    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        this.adapter = adapter
        // Anything other than an array only updates the adapter. A null first element keeps the
        // previous effect but still updates the index.
        if (data is Array<*>) {
            (data[0] as SoundEffect?)?.let {
                effect = it
                name?.text = it.name
                // For example, effect id 5 with SoundBoard.lastPlayed 5 and the file downloaded
                // shows as playing; if either check fails, it shows idle.
                applyToUI(if (it.isDownloaded(context) && it.id == SoundBoard.lastPlayed) PLAYING else IDLE_OR_PAUSED)

            }
            indexOfEffect = data[1] as Int
        }
    }
}
