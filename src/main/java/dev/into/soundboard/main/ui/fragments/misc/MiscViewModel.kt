/*
 * Provides the base entries for the misc screen as LiveData, filled with ListItem.miscItems when
 * the view model is created.
 */
package dev.into.soundboard.main.ui.fragments.misc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dev.into.soundboard.main.model.ListItem

class MiscViewModel : ViewModel() {
    private val _list = MutableLiveData<List<ListItem>>().apply {
        value = ListItem.miscItems
    }
    val list: LiveData<List<ListItem>> = _list
}
