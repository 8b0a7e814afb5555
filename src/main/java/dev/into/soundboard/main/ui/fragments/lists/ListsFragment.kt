/*
 * Shows the categories from ListsViewModel and turns a chosen category into navigation. The tagged
 * category goes to the tag list, and every other category goes to the sound list with its filter
 * name as the query. On first creation, the "query" or "load" argument can jump straight to a list
 * before the categories are seen. The view model is created in onCreateView and observed in
 * onViewCreated. A new adapter is built each time its list changes.
 */
package dev.into.soundboard.main.ui.fragments.lists

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.ListAdapter
import dev.into.soundboard.main.model.ListItem
import dev.into.soundboard.main.services.ACTION_LOAD
import dev.into.soundboard.main.services.LOAD_DOWNLOADED
import dev.into.soundboard.main.ui.fragments.soundlist.SOUND_EFFECT_QUERY
import dev.into.soundboard.main.util.CategorySelectionListener
import dev.into.soundboard.main.util.WrapContentLinearLayoutManager

class ListsFragment : Fragment(), CategorySelectionListener {

    /**
     * Only available from onCreateView on; onCreate must not touch it.
     */
    private lateinit var listsViewModel: ListsViewModel
    /**
     * Assigned in onAttach, before any other callback here, so onViewCreated can use it.
     */
    lateinit var attachedContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A "query" argument from ShowcaseActivity opens the sound list for it once, when this
        // screen is first created; without one, a "load" argument opens its category as the old
        // UI does: the downloaded sounds, or the recently added ones for any other value.
        val query = arguments?.getString(SOUND_EFFECT_QUERY)
        val load = arguments?.getString(ACTION_LOAD)
        // The saved-state check keeps a recreated screen from navigating again; when both
        // arguments are given, the query wins.
        if (savedInstanceState == null && query != null) {
            findNavController().navigate(
                R.id.action_navigation_lists_to_soundListFragment,
                bundleOf(SOUND_EFFECT_QUERY to query, "title" to query)
            )
        } else if (savedInstanceState == null && load != null) {
            // Only LOAD_DOWNLOADED chooses DOWNLOADED; any other value, blank ones included,
            // chooses NEW.
            catFilterSelected(
                if (load == LOAD_DOWNLOADED) ListItem.EffectListFilter.DOWNLOADED
                else ListItem.EffectListFilter.NEW
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the same ViewModel and list come back after a configuration
        // change.
        listsViewModel = ViewModelProviders.of(this).get(ListsViewModel::class.java)
        return inflater.inflate(R.layout.fragment_featured, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = WrapContentLinearLayoutManager(attachedContext)
        // Each emitted list replaces the whole adapter with one built from a copy of that list.
        listsViewModel.list.observe(viewLifecycleOwner, Observer<List<ListItem>> { list ->
            recyclerView.adapter = ListAdapter(list.toMutableList(), this)
        })
    }

    /**
     * Tags open the tag list; every other category opens the sound list with its filter name as
     * the query.
     */
    override fun catFilterSelected(filter: ListItem.EffectListFilter) {
        if (filter == ListItem.EffectListFilter.TAGGED) {
            findNavController().navigate(R.id.action_navigation_lists_to_navigation_tagged_list)
        } else {
            // first throws if no entry in ListItem.items has this filter, so every filter except
            // TAGGED needs an entry there.
            val title = ListItem.items.first { it.filter == filter }.title
            findNavController().navigate(
                R.id.action_navigation_lists_to_soundListFragment,
                bundleOf(SOUND_EFFECT_QUERY to filter.name, "title" to getString(title))
            )
        }
    }

    override fun onAttach(context: Context) {
        attachedContext = context
        super.onAttach(context)
    }
}
