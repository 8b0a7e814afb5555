/*
 * Process-wide singleton holding shared playback state: one MediaPlayer that each readyAndPlay
 * call replaces, audio focus handling, multi-selection state and casting flags. Local volume
 * depends on casting and horn mode. Assigning an effect id to lastPlayed starts Firebase
 * transactions that raise play counters and, unless live play is on, writes a last-play record
 * tagged with a session id that is created on first use.
 */
package dev.into.soundboard.main.util

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer

import com.google.android.gms.cast.framework.CastSession
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

import dev.into.soundboard.main.logWith
import dev.into.soundboard.main.model.SoundEffect

import java.util.UUID

object SoundBoard {

    /**
     * Creates a random UUID the first time it is asked for, replacing the "undefined" placeholder;
     * later calls return that same id for the life of the process.
     */
    fun sessionId(): String {
        if (sessionId == "undefined") {
            sessionId = UUID.randomUUID().toString()
        }
        return sessionId
    }

    var sessionId: String = "undefined"
    var audioManager: AudioManager? = null
    var player: MediaPlayer = MediaPlayer()
    var meteredConnection = false
    /**
     * Assigning an effect id runs syncPlays before the field changes, so stats count every play;
     * resets to "undefined" are not plays.
     */
    var lastPlayed = "undefined"
        set(v) {
            if (v != "undefined") syncPlays(v)
            field = v
        }
    var livePlayEnabled = false
    /**
     * Mutes local output while casting (0f), otherwise plays at full volume (1f).
     */
    internal val volume: Float
        get() = if (currentlyCasting) 0f else 1f

    var multiSelectionMode = false
    val selectedEffects = mutableListOf<SoundEffect>()

    /**
     * Releases the previous player before building a new one, so only one clip plays at a time.
     * prepareAsync returns at once, and the prepared listener starts playback, sets volume (zero
     * in horn mode) and then calls prepared. ended runs on completion, or straight away if setup
     * throws.
     */
    fun readyAndPlay(mediaUri: String, prepared: () -> Unit, ended: () -> Unit) {
        player.release()
        try {
            player = MediaPlayer()
            player.setDataSource(mediaUri)
            player.prepareAsync()
            player().setOnPreparedListener { mp ->
                if (hornMode)
                    mp.setVolume(0f, 0f)
                else
                    mp.setVolume(volume, volume)
                mp.start()
                prepared()
                mp.setOnCompletionListener {
                    ended()
                    // Abandons audio focus once the clip finishes on its own.
                    removeFocus()
                }
            }
        } catch (ex: Exception) {
            ex.toString() logWith "mediauri"
            ended()
        }
    }

    fun player(): MediaPlayer = player

    var selectedTag = ""
    var fallbackUsed = false
    var hornMode = false
    var currentlyCasting = false
    var castSession: CastSession? = null

    fun listenAudioFocus(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager?.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    // On any focus loss, jump to the end of the current clip
    private val focusChangeListener: AudioManager.OnAudioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
                    player().seekTo(player().duration)
                }
            }
        }
    }

    fun removeFocus() {
        audioManager?.abandonAudioFocus(focusChangeListener)
    }


    /**
     * Clears lastPlayed only if it still matches id; with no argument it always clears.
     */
    fun purgeLastPlayed(id: String = lastPlayed) {
        if (lastPlayed == id) lastPlayed = "undefined"
    }

    private fun syncPlays(effectId: String) {
        val playedRef = FirebaseDatabase.getInstance().reference.child("stats/played")
        // Both counters go up on every recorded play, live play or not; the early return below
        // only skips the lastplay write.
        playedRef.child("randommemes").runTransaction(incrementingTransaction)
        playedRef.child("all").runTransaction(incrementingTransaction)
        if (livePlayEnabled) return
        if (effectId != "undefined") {
            FirebaseDatabase.getInstance().reference.child("lastplay/randommemes").setValue(mapOf(
                    "playing" to effectId,
                    "time" to System.currentTimeMillis(),
                    "session" to sessionId()
            ))
        }
    }

    val incrementingTransaction = object : Transaction.Handler {
        override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
        }

        // A missing node counts as 0, so the first play stores 1; a stored 41 becomes 42. Firebase
        // may run this again on contention, so the new value is derived only from mutableData.
        override fun doTransaction(mutableData: MutableData): Transaction.Result {
            var value: Long = 0
            if (mutableData.value != null) {
                value = mutableData.value as Long
            }
            mutableData.value = value + 1

            return Transaction.success(mutableData)
        }
    }


}
