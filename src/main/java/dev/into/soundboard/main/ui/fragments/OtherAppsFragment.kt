/*
 * A bottom sheet that lists other soundboard apps in a vertical RecyclerView. onCreateView
 * inflates the layout, and onViewCreated then fills the list from the companion array through
 * PromotionAppsListAdapter, dropping one entry before the list is shown.
 */
package dev.into.soundboard.main.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.PromotionAppsListAdapter

class OtherAppsFragment : BottomSheetDialogFragment() {
    companion object {
        /**
         * Each pair holds a short id, which may contain dots, and the title to display. The
         * adapter receives the pairs in this order.
         */
        val apps = arrayOf(
            "archer" to "Archer Soundboard",
            "dtw" to "Deep Turkish Web Replikleri",
            "kemalsunal" to "Kemal Sunal Replikleri",
            "random.memes" to "Random Memes Soundboard",
            "sonmez" to "SönmezBoard",
            "djdikkat" to "DJ Dikkat Replikleri",
            "nocontextturkish" to "Türkçe Soundboard",
            "michaelscott" to "Michael Scott Soundboard",
            "ricknmorty" to "Rick and Morty Soundboard",
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_other_apps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs after onCreateView has returned the view, so requireView inside loadAppList
        // finds it.
        loadAppList()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun loadAppList() {
        requireView().findViewById<RecyclerView>(R.id.applistRV).layoutManager =
            LinearLayoutManager(context)

        // list every app except this one
        requireView().findViewById<RecyclerView>(R.id.applistRV).adapter =
            PromotionAppsListAdapter(arrayListOf<Pair<String, String>>().apply {
                apps.forEach { pair ->
                    val packageName = pair.first.replace(".", "")
                    if (packageName != "randommemes")
                        add(pair)
                }
            })
    }
}
