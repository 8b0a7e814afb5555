/*
 * Shows the misc screen's menu in a RecyclerView and routes taps on its entries to activities or
 * navigation destinations. MiscViewModel supplies the base list. Each time that list emits, the
 * adapter's items are rebuilt, adjusted by a remote config flag, and announcements are put at the
 * top. tagSelected matches a tapped tag against resolved string resources, and the two request
 * helpers pass a request type and forwarded detail to the request form. onAttach must run before
 * onViewCreated, because the view setup reads the stored context.
 */
package dev.into.soundboard.main.ui.fragments.misc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import dev.into.soundboard.main.R
import dev.into.soundboard.main.RC_INTODEV_APP
import dev.into.soundboard.main.adapter.MiscAdapter
import dev.into.soundboard.main.model.IntoDevDataSource
import dev.into.soundboard.main.model.ListItem
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.services.ACTION_LOAD
import dev.into.soundboard.main.services.NEED_MORE_DETAIL
import dev.into.soundboard.main.services.REQUEST_NEED_DETAIL
import dev.into.soundboard.main.ui.BubbleWrapGame
import dev.into.soundboard.main.ui.LaunchPad
import dev.into.soundboard.main.ui.RemoveAds
import dev.into.soundboard.main.ui.Subscribe
import dev.into.soundboard.main.ui.SupportDeveloper
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.SelectionListener
import dev.into.soundboard.main.util.WrapContentLinearLayoutManager

class MiscFragment : Fragment(), SelectionListener {

    /**
     * Assigned in onCreateView and read in onViewCreated, so that call order is required.
     */
    private lateinit var miscViewModel: MiscViewModel
    lateinit var miscAdapter: MiscAdapter
    /**
     * Set in onAttach, which the fragment lifecycle runs before the view callbacks, so reads in
     * onViewCreated find it initialised.
     */
    private lateinit var attachedContext: Context
    var list: List<Any> = ArrayList()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so recreating the view reuses the same view model and its list.
        miscViewModel = ViewModelProviders.of(this).get(MiscViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_misc, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = WrapContentLinearLayoutManager(attachedContext)
        // Starts empty; the observer below replaces the items once the list emits.
        miscAdapter = MiscAdapter(ArrayList(), this)

        // Bound to the view lifecycle, so the observer stops with the view. Each emission replaces
        // all items, which drops any announcements that were added earlier.
        miscViewModel.list.observe(viewLifecycleOwner, Observer {
            //send to adapter
            miscAdapter.items = it.toMutableList<Any>()

            // When the boolean keyed by RC_INTODEV_APP is false, three entries are hidden and a
            // store entry is put first. For example, a list of six with all three of those titles
            // becomes four items.
            if (!RC_INTODEV_APP.isEnabledWith(FirebaseRemoteConfig.getInstance())) {
                miscAdapter.items.removeAll { (it is ListItem) && (it.title == R.string.other_apps || it.title == R.string.support_developer || it.title == R.string.title_remove_ads) }
                miscAdapter.items.add(0, ListItem(R.drawable.ic_store_black_24dp, R.string.store))
            }
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = miscAdapter

            //announcements

            val data = IntoDevDataSource()
            // Whenever the callback delivers announcements, they go in ahead of everything,
            // including the store entry. The range notify covers exactly their count, so existing
            // rows shift down instead of being rebound.
            data.announcements(LocalData(attachedContext)) {
                miscAdapter.items.addAll(0, it)
                miscAdapter.notifyItemRangeInserted(0, it.size)
            }
        })
        // A "load" argument of "needdetail" opens the sound request form as soon as the view is
        // ready, once.
        arguments?.getString(ACTION_LOAD)?.let {
            if (it == REQUEST_NEED_DETAIL) {
                // The arguments bundle outlives the view, so without this removal every later
                // onViewCreated would open the form again.
                arguments?.remove(ACTION_LOAD)
                showSoundRequest()
            }
        }
    }

    /**
     * The receiving string is the remote config parameter key, and its boolean value is returned.
     */
    protected fun String.isEnabledWith(config: FirebaseRemoteConfig): Boolean {
        return config.getBoolean(this)
    }

    override fun onAttach(context: Context) {
        // Stored before super so the context is available as soon as attachment completes.
        attachedContext = context
        super.onAttach(context)
    }

    /**
     * Tags are compared with the resolved text of string resources, so a change to the text or the
     * locale changes what matches. The first match wins, and a tag that matches nothing does
     * nothing.
     */
    override fun tagSelected(tag: String) {
        if (tag == getString(R.string.title_remove_ads)) {
            // Request code 2 identifies this launch when its result returns to this fragment.
            startActivityForResult(Intent(attachedContext, RemoveAds::class.java), 2)
        } else if (tag == getString(R.string.sound_request)) {
            showSoundRequest()
        } else if (tag == getString(R.string.feature_request_title)) {
            showFeatureRequest()
        } else if (tag == getString(R.string.other_apps)) {
            // The ?. chain skips navigation when the view is null instead of failing.
            view?.findNavController()?.navigate(R.id.action_navigation_misc_to_otherApps)
        } else if (tag == getString(R.string.launchpad)) {
            startActivity(Intent(attachedContext, LaunchPad::class.java))
        } else if (tag == getString(R.string.title_myrequests)) {
            view?.findNavController()?.navigate(R.id.action_navigation_misc_to_requestList)
        } else if (tag == getString(R.string.pop_bubbles)) {
            startActivity(Intent(attachedContext, BubbleWrapGame::class.java))
        } else if (tag == getString(R.string.store)) {
            startActivity(Intent(attachedContext, Subscribe::class.java))
        } else if (tag == getString(R.string.support_developer)) {
            startActivity(Intent(attachedContext, SupportDeveloper::class.java))
        } else if (tag == getString(R.string.play_horn_mode)) {
            findNavController().navigate(R.id.playHorn)
        }
    }

    override fun statsChanged() {

    }

    private fun showFeatureRequest() = Bundle().run {
        // The request form receives type 3 here and type 1 from showSoundRequest.
        putInt("type", 3)
        // NEED_MORE_DETAIL is forwarded from this fragment's own arguments and is null when they
        // lack it.
        putString(NEED_MORE_DETAIL, arguments?.getString(NEED_MORE_DETAIL))
        view?.findNavController()?.navigate(R.id.action_navigation_misc_to_requestFragment, this)
    }

    private fun showSoundRequest() = Bundle().run {
        putInt("type", 1)
        putString(NEED_MORE_DETAIL, arguments?.getString(NEED_MORE_DETAIL))
        // Called from onViewCreated and from taps, so a view, and with it a NavController, exists
        // here.
        findNavController().navigate(R.id.action_navigation_misc_to_requestFragment, this)
    }

    override fun effectSelected(simpleEffect: SoundEffect.SimpleEffect, selectedFor: Int) {
        /* no-op */
    }
}
