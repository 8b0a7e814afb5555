/*
 * A click listener that cancels its dialog for every button.
 */
package dev.into.soundboard.main.ui

import android.content.DialogInterface

private object GooglePlayRatingListener2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }
}
