/*
 * Plays the selected sound effect as a horn that sounds only while the play button is held. Each
 * new selection from the activity-scoped SelectionViewModel starts looping on the shared
 * SoundBoard player at zero volume. Pressing the button rewinds it and turns the volume up, and
 * releasing it mutes it again. If nothing is selected, releasing the button opens the selection
 * screen instead.
 */
package dev.into.soundboard.main.ui.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import com.google.android.material.floatingactionbutton.FloatingActionButton

import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.SoundEffect
import dev.into.soundboard.main.ui.selection.SelectionViewModel
import dev.into.soundboard.main.util.SoundBoard

class PlayHorn : Fragment() {
    /**
     * This is set in onAttach, which runs before the view exists, so the selection observer can
     * always use it.
     */
    private lateinit var attachedContext: Context

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_playhorn, container, false)
    }

    private var selectedEffect: SoundEffect? = null
    private val selectionViewModel: SelectionViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Playback starts muted and looping here, so a press only needs to rewind and unmute
        // rather than start the player.
        selectionViewModel.selectedEffect.observe(viewLifecycleOwner) {
            selectedEffect = it
            SoundBoard.player().setVolume(0f, 0f)
            selectedEffect?.play(
                attachedContext,
                playbackStarted = { SoundBoard.player().isLooping = true },
                playbackEnded = {})
        }
        // A touch listener is used instead of a click listener so that both press and release are
        // seen. Returning true consumes every event, which is why performClick is called by hand.
        requireView().findViewById<FloatingActionButton>(R.id.play).setOnTouchListener { view, event ->
            if (selectedEffect == null) {
                // if no effect open select fragment
                if (event.action == MotionEvent.ACTION_UP) {
                    // Navigation happens on release, so holding the button without a selection
                    // does nothing until the finger lifts.
                    findNavController().navigate(R.id.soundSelection)
                    view.performClick()
                }
            } else {
                // else play effect
                if (event.action == MotionEvent.ACTION_DOWN) {
                    Log.d("playhorn", "playing")
                    view.performClick()
                    // Rewinding on each press makes every honk start from the beginning of the
                    // effect.
                    SoundBoard.player().seekTo(0)
                    SoundBoard.player().setVolume(1f, 1f)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    Log.d("playhorn", "paused")
                    SoundBoard.player().setVolume(0f, 0f)
                }
            }
            return@setOnTouchListener true
        }
    }


    override fun onResume() {
        super.onResume()
        // Horn mode is on only while this screen is resumed; it is turned off again in onStop,
        // which also halts the player and forgets it as the last played, so a later play starts it.
        SoundBoard.hornMode = true
    }

    override fun onStop() {
        super.onStop()
        SoundBoard.hornMode = false
        SoundBoard.player().stop()
        SoundBoard.purgeLastPlayed()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }
}
