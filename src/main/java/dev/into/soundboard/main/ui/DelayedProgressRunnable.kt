/*
 * Runs the given work, then hides the progress bar, on whichever thread runs it.
 */
package dev.into.soundboard.main.ui

import android.view.View
import android.widget.ProgressBar

private class DelayedProgressRunnable internal constructor(
    private val progressBar: ProgressBar,
    private val doWork: () -> Unit
) : Runnable {

    override fun run() {
        doWork()
        progressBar.visibility = View.GONE
    }
}
