/*
 * Shows a bottom sheet that lists only the effects under effects/randommemes that are already
 * downloaded on the device, and publishes the one the user taps. onAttach stores the context
 * before onViewCreated sets the list's layout manager and starts fetchDataOnce on the effects
 * reference. The callback filters the snapshot into downloadedEffects and attaches a
 * SelectSoundAdapter with this fragment as its listener. A pick is written to the activity-scoped
 * SelectionViewModel, and the sheet then dismisses itself.
 */
package dev.into.soundboard.main.ui.selection

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.SelectSoundAdapter
import dev.into.soundboard.main.fetchDataOnce
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.util.SelectionListener

class SoundSelection : BottomSheetDialogFragment() , SelectionListener {

    private val viewModel: SelectionViewModel by activityViewModels()
    private lateinit var attachedContext: Context
    /**
     * Cleared and refilled on each fetch callback; this same list instance is handed to the
     * adapter.
     */
    private val downloadedEffects = mutableListOf<Any>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sound_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.selectList).apply {
            layoutManager = manager
        }

        loadDownloadedEffects()
    }

    private fun getRef(): DatabaseReference {
        val db = FirebaseDatabase.getInstance()
        val reference = db.reference.child("effects/randommemes")
        // keepSynced keeps this path cached and synchronized locally, so reads can be served from
        // disk while offline.
        reference.keepSynced(true)
        return reference
    }

    /**
     * The callback may run after the view is gone; the list is then left alone.
     */
    private fun loadDownloadedEffects() = getRef().fetchDataOnce {
        // Cleared first so that a repeated callback does not append duplicates to the list the
        // adapter holds.
        downloadedEffects.clear()
        it.children.forEach {
            it.getValue(SoundEffect::class.java)?.let {
                // isDownloaded needs attachedContext, which is set in onAttach; the lateinit field
                // throws if it is read before that.
                if (it.isDownloaded(attachedContext))
                    downloadedEffects.add(it)
            }
        }

        // With no downloaded effects, no adapter is set and the list stays empty.
        if (!downloadedEffects.isEmpty()) {

            view?.findViewById<RecyclerView>(R.id.selectList)?.apply {
                adapter = SelectSoundAdapter(downloadedEffects, 2).apply {
                    listener = this@SoundSelection
                }
            }

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    override fun effectSelected(simpleEffect: SoundEffect.SimpleEffect, selectedFor: Int) {
        // wrapped() turns the SimpleEffect back into a SoundEffect for the shared LiveData;
        // selectedFor is ignored. dismissAllowingStateLoss still dismisses after state has been
        // saved instead of throwing.
        viewModel.selectedEffect.value = simpleEffect.wrapped()
        dismissAllowingStateLoss()
    }

    /**
     * Tag and stats events do nothing in this sheet.
     */
    override fun tagSelected(tag: String) = Unit

    override fun statsChanged() = Unit
}
