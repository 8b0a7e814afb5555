/*
 * When a scroll settles, waits 100 ms, then removes the activity's scrollListener field from the
 * list and sends PAYLOAD_SELECTED for the activity's selectedPosition. Every state change is also
 * passed to the superclass.
 */
package dev.into.soundboard.main.ui

import androidx.recyclerview.widget.RecyclerView
import dev.into.soundboard.main.adapter.PAYLOAD_SELECTED

private class SoundListScrollListener(private val activity: MainActivity) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            recyclerView.postDelayed(Runnable {
                recyclerView.removeOnScrollListener(activity.scrollListener)
                recyclerView.adapter?.notifyItemChanged(activity.selectedPosition, PAYLOAD_SELECTED)
            }, 100)
        }
        super.onScrollStateChanged(recyclerView, newState)
    }
}
