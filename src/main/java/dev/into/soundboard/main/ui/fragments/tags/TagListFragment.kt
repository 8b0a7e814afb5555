/*
 * Shows the tag names in a RecyclerView and opens the sound list for the tag the user picks. Each
 * time the ViewModel publishes the tags, a new SoundListAdapter is built over them. Its
 * SelectionListener acts only on tagSelected, which calls loadSelectedTag. That method passes the
 * tag to SoundListFragment as both the query and the title, and navigates there. A query argument
 * given to this screen leads straight to that navigation on the first view.
 */
package dev.into.soundboard.main.ui.fragments.tags

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SoundListAdapter
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.ui.fragments.soundlist.SOUND_EFFECT_QUERY
import dev.into.soundboard.main.util.SelectionListener
import dev.into.soundboard.main.util.WrapContentLinearLayoutManager

class TagListFragment : Fragment() {

    lateinit var tagListViewModel: TagListViewModel
    /**
     * Set in onAttach, so it is ready when onViewCreated builds the layout manager.
     */
    lateinit var attachedContext: Context

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        tagListViewModel =
            ViewModelProviders.of(this).get(TagListViewModel::class.java)
        return inflater.inflate(R.layout.fragment_tag_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        //Recycler view
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = WrapContentLinearLayoutManager(attachedContext)

        // When a tag argument is present, this screen forwards straight to the sound list for it,
        // before any tags are observed; the argument is used once, so back returns to the tags.
        if (arguments?.getString(SOUND_EFFECT_QUERY) != null) {
            // The check above makes this read non-null.
            loadSelectedTag(arguments?.getString(SOUND_EFFECT_QUERY)!!, view)
            arguments?.remove(SOUND_EFFECT_QUERY)
        }

        tagListViewModel.list.observe(viewLifecycleOwner, Observer<List<String>> { list ->
            val adapterList = list.toMutableList<Any>()
            // On this screen only picking a tag does anything, so the other callbacks are left
            // empty.
            val selectionListener = object : SelectionListener {
                override fun statsChanged() {
                }

                override fun tagSelected(tag: String) {
                    loadSelectedTag(tag, view)
                }

                override fun effectSelected(
                    simpleEffect: SoundEffect.SimpleEffect,
                    selectedFor: Int
                ) {
                }
            }
            val adapter = SoundListAdapter(adapterList, listener = selectionListener)
            // Each published list replaces the adapter rather than updating the old one.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        })
        super.onViewCreated(view, savedInstanceState)
    }

    private fun loadSelectedTag(tag: String, currentView: View) {
        val args = Bundle()
        args.putString(SOUND_EFFECT_QUERY, tag)
        // The same tag goes in as "title", so the sound list's action bar shows the tag name.
        args.putString("title", tag)
        // The action id leads from this destination to the sound list, where the query filters the
        // sounds by this tag.
        currentView.findNavController()
            .navigate(R.id.action_navigation_tagged_list_to_soundListFragment, args)
    }

    override fun onAttach(context: Context) {
        // Stored before super so that later lifecycle callbacks can use it.
        attachedContext = context
        super.onAttach(context)
    }
}
