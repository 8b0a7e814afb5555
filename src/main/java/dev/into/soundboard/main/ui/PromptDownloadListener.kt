/*
 * Cancels the dialog whenever any of its buttons is clicked.
 */
package dev.into.soundboard.main.ui

import android.content.DialogInterface

private object PromptDownloadListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }
}
