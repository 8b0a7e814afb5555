/*
 * Hosts a banner ad as one row of the sound list and removes that row when the ad fails to load.
 * bind stores the adapter before loading, so the failure callback can reach the adapter's item
 * list, then starts the load and attaches the listener.
 */
package dev.into.soundboard.main.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.cast.framework.CastSession
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.random.collection.R

class AdHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int) : SoundHolder(inflater, parent, res) {
    val adView = itemView.findViewById<AdView>(R.id.adView)
    val adRequest = AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build()
    val adListener = object : AdListener() {
        override fun onAdFailedToLoad(errorCode: Int) {
            // drop the ad item from the list when it can't be loaded
            try {
                // The holder's position is read at failure time. The item leaves the backing list
                // before the adapter is told, and any exception from a stale position is
                // swallowed.
                adapter?.items?.removeAt(adapterPosition)
                adapter?.notifyItemRemoved(adapterPosition)
            } catch(e: Exception) {
            }
            super.onAdFailedToLoad(errorCode)
        }
    }

    override fun performAction() {
    }

    override fun unSelect() {
    }

    override fun bind(data: Any?, adapter: SoundListAdapter, castSession: CastSession?) {
        this.adapter = adapter
        adRequest.isTestDevice(context)
        adView.loadAd(adRequest)
        adView.adListener = adListener
    }


}
