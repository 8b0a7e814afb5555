/*
 * Loads every effect once from getRef into the list that SelectSoundAdapter shows. When one is
 * picked, it stores its wrapped form under the key for the slot given by the "index" extra, then
 * closes the screen.
 */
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

    /**
     * The adapter holds this same list, so filling it and calling notifyDataSetChanged is enough
     * to show new rows.
     */
    private val effects = mutableListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_sound_selection)
        val list = findViewById<RecyclerView>(R.id.selectList)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = SelectSoundAdapter(effects).also { it.listener = this }
        getRef().fetchDataOnce { snap ->
            snap.children.mapNotNullTo(effects) { it.getValue(SoundEffect::class.java) }
            list.adapter?.notifyDataSetChanged()
        }
    }

    override fun effectSelected(simpleEffect: SoundEffect.SimpleEffect, selectedFor: Int) {
        // For example, index 4 gives the key "lpi4"; without the extra, slot 0 is written.
        ld.writeObject("lpi${intent.getIntExtra("index", 0)}", simpleEffect.wrapped())
        finish()
    }

    override fun tagSelected(tag: String) = Unit

    override fun statsChanged() = Unit
}
