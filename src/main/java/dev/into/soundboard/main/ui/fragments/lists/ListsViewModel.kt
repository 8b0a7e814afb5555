/*
 * Holds the item list for the lists screen as LiveData, filled with ListItem.items when the view
 * model is created.
 */
package dev.into.soundboard.main.ui.fragments.lists

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dev.into.soundboard.main.model.ListItem

class ListsViewModel : ViewModel() {
    private val _list = MutableLiveData<List<ListItem>>().apply {
        value = ListItem.items
    }
    val list: LiveData<List<ListItem>> = _list
}
