/*
 * Fetches the tag names once, when the ViewModel is created, and exposes them as read-only
 * LiveData; an observer that attaches later still receives the last list.
 */
package dev.into.soundboard.main.ui.fragments.tags

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dev.into.soundboard.main.model.IntoDevDataSource

class TagListViewModel : ViewModel() {

    private val _list = MutableLiveData<List<String>>()

    val list: LiveData<List<String>>
        get() = _list

    init {
        IntoDevDataSource().tags {
            _list.value = it
        }
    }
}
