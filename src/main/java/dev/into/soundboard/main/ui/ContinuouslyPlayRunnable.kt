/*
 * Walks the activity's SoundEffect rows in list order, posting play for each to the main looper
 * and sleeping between them; the walk stops once nowPlaying is false.
 */
package dev.into.soundboard.main.ui

import android.os.Handler
import android.os.Looper

import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.SoundBoard

private class ContinuouslyPlayRunnable internal constructor(private val activity: MainActivity) : Runnable {

    override fun run() {
        for (sound in activity.list.filterIsInstance<SoundEffect>()) {
            if (!activity.nowPlaying) {
                break
            }
            Handler(Looper.getMainLooper()).post { activity.play(activity.list.indexOf(sound)) }
            // The wait is duration × 1000 minus 900, capped at 5000: a duration of 3 gives 2100,
            // and 10 gives 9100, which is cut to 5000.
            var delay = SoundBoard.player.duration * 1000L - 900
            if (delay > 5000) {
                delay = 5000
            }
            Thread.sleep(delay)
        }
    }

}
