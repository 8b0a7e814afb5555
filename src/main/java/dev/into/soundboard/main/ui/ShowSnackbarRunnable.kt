/*
 * Shows the wrapped snackbar each time it runs, on the running thread.
 */
package dev.into.soundboard.main.ui

import com.google.android.material.snackbar.Snackbar

private class ShowSnackbarRunnable internal constructor(private val snackbar: Snackbar) : Runnable {
    override fun run() {
        snackbar.show()
    }
}
