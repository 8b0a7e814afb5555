/*
 * Carries the effect chosen in the selection sheet as observable LiveData; SoundSelection obtains
 * it at activity scope.
 */
package dev.into.soundboard.main.ui.selection

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dev.into.soundboard.main.model.SoundEffect

class SelectionViewModel : ViewModel() {

    val selectedEffect = MutableLiveData<SoundEffect>()

}
