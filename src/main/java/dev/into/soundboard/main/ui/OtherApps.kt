/*
 * Shows a vertical list of other soundboard apps: onCreate inflates the layout, then loadAppList
 * copies the companion's id/title pairs, minus one entry, into a PromotionAppsListAdapter on the
 * RecyclerView.
 */
package dev.into.soundboard.main.ui

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.PromotionAppsListAdapter
import kotlinx.android.synthetic.main.activity_other_apps.*

class OtherApps : Base() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_other_apps)
    // Runs after setContentView, because applistRV is looked up in the inflated layout.
    loadAppList()
  }

  private fun loadAppList() {
    applistRV.layoutManager = LinearLayoutManager(context)
    val adapterData = arrayListOf<Pair<String, String>>()
    // Every app except this one
    apps.indices
        .filter {
          val id = apps[it].first

          // Dots are stripped before comparing, so "random.memes" becomes "randommemes" and is
          // dropped, leaving 8 of the 9 pairs.
          id.replace(".", "") != "randommemes"
        }
        .forEach { adapterData.add(apps[it]) }
    applistRV.adapter = PromotionAppsListAdapter(adapterData)
  }

  companion object {
    /**
     * Each pair is (id, display name), and the array order is the order shown in the list.
     */
    val apps = arrayOf(
        Pair("archer", "Archer Soundboard"),
        Pair("dtw", "Deep Turkish Web Replikleri"),
        Pair("kemalsunal", "Kemal Sunal Replikleri"),
        Pair("random.memes", "Random Memes Soundboard"),
        Pair("sonmez", "SönmezBoard"),
        Pair("djdikkat", "DJ Dikkat Replikleri"),
        Pair("nocontextturkish", "Türkçe Soundboard"),
        Pair("michaelscott", "Michael Scott Soundboard"),
        Pair("ricknmorty", "Rick and Morty Soundboard")
    )
  }
}
