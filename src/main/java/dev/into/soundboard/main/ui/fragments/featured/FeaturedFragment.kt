/*
 * Lists featured showcases and opens the sound list for the one that is tapped. FeaturedViewModel
 * supplies the showcases, and each list it emits gets a new ShowcaseAdapter. That adapter's
 * listener passes the showcase's tag under SOUND_EFFECT_QUERY and its title as navigation
 * arguments. attachedContext must be set in onAttach before onCreateView builds the layout
 * manager.
 */
package dev.into.soundboard.main.ui.fragments.featured

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.ShowcaseAdapter
import dev.into.soundboard.main.model.Showcase
import dev.into.soundboard.main.ui.fragments.soundlist.SOUND_EFFECT_QUERY
import dev.into.soundboard.main.util.ShowcaseSelectedListener
import dev.into.soundboard.main.util.WrapContentLinearLayoutManager

class FeaturedFragment : Fragment() {
    private lateinit var featuredViewModel: FeaturedViewModel
    lateinit var attachedContext: Context

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        featuredViewModel =
            ViewModelProviders.of(this).get(FeaturedViewModel::class.java)
        // The recycler view is set up on the inflated root, before the fragment's view exists to
        // be returned.
        val root = inflater.inflate(R.layout.fragment_featured, container, false)
        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = WrapContentLinearLayoutManager(attachedContext)
        // Observed with the view as owner, so the observer goes with the view it fills.
        featuredViewModel.list.observe(viewLifecycleOwner, Observer<List<Showcase>> { list ->
            val listener = object : ShowcaseSelectedListener {
                override fun selected(showcase: Showcase) {
                    val args = bundleOf(
                        SOUND_EFFECT_QUERY to showcase.tag,
                        "title" to showcase.title
                    )
                    // view is null once the fragment's view is gone, and in that case the tap does
                    // nothing.
                    view?.findNavController()
                        ?.navigate(R.id.action_navigation_featured_to_soundListFragment2, args)
                }
            }
            // A mutable copy is handed over, so the adapter never holds the LiveData's own list.
            recyclerView.adapter = ShowcaseAdapter(list.toMutableList(), listener)
        })
        return root
    }

    override fun onAttach(context: Context) {
        attachedContext = context
        super.onAttach(context)
    }
}
