/*
 * Holds the sound list and a live feed of the sound id that was last played elsewhere, both as
 * LiveData for SoundListFragment. The list is fetched once, when the ViewModel is created. The
 * live feed starts only when livePlay() attaches listener to liveRef, and onCleared detaches it.
 */
package dev.into.soundboard.main.ui.fragments.soundlist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.FirebaseDatabase

import dev.into.soundboard.main.model.IntoDevDataSource
import dev.into.soundboard.main.model.SoundEffect

class SoundListViewModel : ViewModel() {

    /* Values for the live play */
    private val liveRef =
        FirebaseDatabase.getInstance().reference.child("lastplay").child("randommemes")
            .child("playing")
    var firstEntryIgnored = false
    private val _liveplay = MutableLiveData<String>()

    private val _list = MutableLiveData<List<SoundEffect>>()

    val list: LiveData<List<SoundEffect>>
        get() = _list

    init {
        IntoDevDataSource().effects {
            _list.value = it
        }
    }

    fun livePlay(): LiveData<String> {
        // Removing before adding keeps a single registration when livePlay() is called again, as
        // the fragment does each time a list arrives.
        liveRef.removeEventListener(listener)
        liveRef.addValueEventListener(listener)
        return _liveplay
    }

    override fun onCleared() {
        liveRef.removeEventListener(listener)
        super.onCleared()
    }

    // The first snapshot is the value already stored, so only later changes are published
    val listener = object : ValueEventListener {
        // Database errors are dropped, so the feed simply keeps its last id.
        override fun onCancelled(error: DatabaseError) {
        }

        override fun onDataChange(snap: DataSnapshot) {
            if (firstEntryIgnored) {
                // A missing node publishes null, and a value that isn't a String throws
                // ClassCastException.
                _liveplay.value = snap.value as String?
            }
            firstEntryIgnored = true
        }
    }
}
