/*
 * Finds the first SoundEffect in the activity's list whose id equals the given id and posts play
 * for its index to the main looper. Other row types are skipped, and when nothing matches, nothing
 * is played.
 */
package dev.into.soundboard.main.ui

import android.os.Handler
import android.os.Looper

import dev.into.soundboard.main.model.SoundEffect

private class PlayByIdRunnable(private val activity: MainActivity, private val id: String) : Runnable {
    @Suppress("LocalVariableName")
    override fun run() {
        for (obj in activity.list) {
            if (obj is SoundEffect) {
                if (obj.id != id) {
                    continue
                }
                val indexOf = activity.list.indexOf(obj)
                Handler(Looper.getMainLooper()).post { activity.play(indexOf) }
                break
            }
        }
    }
}
