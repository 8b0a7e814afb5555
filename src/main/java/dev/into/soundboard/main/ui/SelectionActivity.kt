package dev.into.soundboard.main.ui

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SelectSoundAdapter
import dev.into.soundboard.main.fetchDataOnce
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.SelectionListener

/**
 * Lists the sounds for one launchpad slot; the chosen one is stored as "lpi<index>", where
 * LaunchPad.initLaunchPad reads it back.
 */
class SelectionActivity : Base(), SelectionListener {

    private val effects = mutableListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_sound_selection)
        val list = findViewById<RecyclerView>(R.id.selectList)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = SelectSoundAdapter(effects).also { it.listener = this }
        getRef().fetchDataOnce { snap ->
            effects.clear()
            // Pads play from the saved file or stream the clip, so any sound that is not removed
            // can be chosen.
            snap.children.mapNotNull { it.getValue(SoundEffect::class.java) }
                    .filter { !it.isRemoved() }
                    .sortedBy { it.name }
                    .forEach { effects.add(it) }
            list.adapter?.notifyDataSetChanged()
        }
    }

    override fun effectSelected(simpleEffect: SoundEffect.SimpleEffect, selectedFor: Int) {
        // A tap before any row is bound sends the "undefined" placeholder.
        if (simpleEffect.url == "undefined") return
        // Stored as id and url only, which is all a pad needs to play it.
        ld.writeObject("lpi${intent.getIntExtra("index", 0)}", simpleEffect.wrapped())
        setResult(RESULT_OK)
        finish()
    }

    override fun tagSelected(tag: String) = Unit

    override fun statsChanged() = Unit
}
