/*
 * Promotes another soundboard app as a list row. Tapping its name opens or installs that app, and
 * tapping the sample button plays a random clip from that app's effects in the realtime database.
 * bindPair derives the database key and package name from the app identifier, and both click
 * handlers read those fields at tap time. A single MediaPlayer in mp is shared by the sample
 * handler: a tap while it exists stops and frees it, and otherwise a new one is created, prepared
 * asynchronously and released on completion.
 */
package dev.into.soundboard.main.viewholder

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.firebase.database.FirebaseDatabase
import dev.into.soundboard.main.R
import dev.into.soundboard.main.fetchDataOnce
import dev.into.soundboard.main.isNotInstalledWith
import dev.into.soundboard.main.model.EffectPlayBackState
import dev.into.soundboard.main.model.SoundEffect
import java.io.IOException
import kotlin.random.Random

class AppPromotionHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int) : TVSoundEffectHolder(inflater, parent, res) {

    private val sample = itemView.findViewById<TextView>(R.id.sample)
    var selectedFlavor = ""
    var packageName = ""
    var mp: MediaPlayer? = null

    init {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                name!!, 12, 24, 2, TypedValue.COMPLEX_UNIT_DIP)
        name?.setOnClickListener {
            // When isNotInstalledWith reports the package missing, its store page opens; otherwise
            // the installed app is started through its launch intent.
            if (isNotInstalledWith(packageName, context)) {
                val uri = Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else {
                val packageManager = context.packageManager
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                context.startActivity(launchIntent)
            }
        }

        sample.setOnClickListener {
            selectedFlavor.getRandomClipFromApp { effect ->
                if (mp != null) {
                    mp?.stop()
                    mp?.release()
                    mp = null
                    sample.text = context.getString(R.string.play_sample)
                    applyToUI(EffectPlayBackState.IDLE_OR_PAUSED)
                    return@getRandomClipFromApp
                }
                // The button stays unclickable until preparation finishes or fails, so further
                // taps cannot start a second player mid-prepare.
                sample.isClickable = false
                mp = MediaPlayer()
                applyToUI(EffectPlayBackState.PREPARING)
                effect.dir = selectedFlavor
                try {
                    mp?.setDataSource(effect.clipUrl)
                    mp?.prepareAsync()
                } catch (e: IOException) {
                    // A clip that cannot be set leaves the sample ready for another tap.
                    mp?.release()
                    mp = null
                    sample.isClickable = true
                    applyToUI(EffectPlayBackState.IDLE_OR_PAUSED)
                    return@getRandomClipFromApp
                }
                mp?.setOnPreparedListener {
                    sample.isClickable = true
                    applyToUI(EffectPlayBackState.PLAYING)
                    it.start()
                    sample.text = context.getString(R.string.stop_playing)
                }
                mp?.setOnCompletionListener {
                    // Completion, or a failed preparation, frees the player and clears mp, so the
                    // next tap starts fresh instead of trying to stop it.
                    mp?.release()
                    mp = null
                    sample.isClickable = true
                    applyToUI(EffectPlayBackState.IDLE_OR_PAUSED)
                    sample.text = context.getString(R.string.play_sample)
                }
            }
        }
    }

    fun bindPair(app: Pair<String, String>) {
        // Dots are stripped for the database key but kept in the package name. An identifier like
        // a.b gives the key ab and the package suffix a.b.
        selectedFlavor = app.first.replace(".", "")
        packageName = "dev.into.soundboard." + app.first

        name?.text = app.second
    }

    // picks one random effect from the given app's effects tree
    fun String.getRandomClipFromApp(effect: (SoundEffect) -> Unit) {
        val appEffectTree = FirebaseDatabase.getInstance().reference.child("effects").child(this)
        appEffectTree.fetchDataOnce { appEffects ->
            val capacity = appEffects.childrenCount.toInt()
            // An app with no effects gives no clip.
            if (capacity == 0) return@fetchDataOnce
            // randomNumber lies in 0 until capacity. index is compared before it increments, so
            // with five children and randomNumber 2 the third child is chosen.
            val randomNumber = Random.nextInt(capacity)
            var index = 0
            for (appEffect in appEffects.children) {
                if (index++ == randomNumber) {
                    // A child that cannot be read as a SoundEffect yields the empty effect instead
                    // of skipping the callback.
                    effect(appEffect.getValue(SoundEffect::class.java) ?: SoundEffect.emptySoundEffect)
                    break
                }
            }
        }
    }
}
