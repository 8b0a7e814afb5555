package dev.into.soundboard.main.ui.fragments.soundlist

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import dev.into.soundboard.main.Base
import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.PAYLOAD_SELECTED
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.model.ListItem.EffectListFilter
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.LOADED_ALL_EFFECTS
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SelectionListener
import dev.into.soundboard.main.util.SoundBoard
import dev.into.soundboard.main.util.WrapContentLinearLayoutManager

/**
 * Argument key for the tag or query passed to the sound list screen.
 */
const val SOUND_EFFECT_QUERY = "query"

/**
 * Lists the sounds for the "query" argument: a category's filter name (as the Lists tab passes
 * it) or a tag; the action bar shows its "title" argument, the destination's label.
 */
class SoundListFragment : Fragment() {

    private lateinit var soundListViewModel: SoundListViewModel
    lateinit var attachedContext: Context

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        soundListViewModel = ViewModelProviders.of(this).get(SoundListViewModel::class.java)
        return inflater.inflate(R.layout.fragment_tag_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val query = arguments?.getString(SOUND_EFFECT_QUERY) ?: ""
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = WrapContentLinearLayoutManager(attachedContext)

        soundListViewModel.list.observe(viewLifecycleOwner, Observer<List<SoundEffect>> { effects ->
            // As in the old UI, the first load marks every sound as seen, so the new-sounds badge
            // counts only sounds added later.
            if (LocalData.with(attachedContext).isFirstTimeOf(LOADED_ALL_EFFECTS)) {
                effects.forEach { it.addedForFirstTime(attachedContext) }
            }
            val items = soundsFor(query, effects)
            val adapter = SoundListAdapter(items, listener = rowActions)
            recyclerView.adapter = adapter
            // The live list plays each sound that another session plays; this session's own play
            // comes back as its last played sound and is not started again.
            if (query == EffectListFilter.LIVE.name) {
                soundListViewModel.livePlay().observe(viewLifecycleOwner, Observer<String> { id ->
                    val position = items.indexOfFirst { it is SoundEffect && it.id == id }
                    if (position != -1 && id != SoundBoard.lastPlayed) {
                        adapter.notifyItemChanged(position, PAYLOAD_SELECTED)
                    }
                })
            }
        })
    }

    /**
     * A row's ringtone, info and video buttons go to the activity, as the old UI's rows do.
     */
    private val rowActions = object : SelectionListener {
        override fun effectSelected(simpleEffect: SoundEffect.SimpleEffect, selectedFor: Int) =
            (activity as Base).effectSelected(simpleEffect, selectedFor)

        override fun statsChanged() {}

        override fun tagSelected(tag: String) {}
    }

    /**
     * The same sounds the old UI's filters pick; any other query is a tag.
     */
    private fun soundsFor(query: String, effects: List<SoundEffect>): MutableList<Any> =
        when (query) {
            EffectListFilter.ALL.name, EffectListFilter.LIVE.name -> effects
            EffectListFilter.STARRED.name -> effects.filter { it.isStarred(attachedContext) }
            EffectListFilter.DOWNLOADED.name -> effects.filter { it.isDownloaded(attachedContext) }
            EffectListFilter.SHARED.name -> effects.filter { it.isShared(attachedContext) }
            EffectListFilter.REQUESTED.name -> effects.filter { it.isRequested() }
            EffectListFilter.NEW.name -> effects.filter { it.isRecentlyAdded(attachedContext) }
            // The 50 most played, as live rows with their play and share counts.
            EffectListFilter.HOT.name ->
                effects.sortedByDescending { it.stats.played }.take(50).map { SoundEffect.Live(it) }
            else -> effects.filter { it.hasTag(query) }
        }.toMutableList()

    override fun onAttach(context: Context) {
        attachedContext = context
        super.onAttach(context)
    }
}
