/*
 * Loads requests from IntoDevDataSource once, when the model is created. The list it publishes
 * holds only the requests whose userId matches uniqueId, which the fragment assigns after
 * creation.
 */
package dev.into.soundboard.main.ui.fragments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dev.into.soundboard.main.model.IntoDevDataSource
import dev.into.soundboard.main.model.UserRequest

class RequestListViewModel : ViewModel() {

    var uniqueId: String = ""

    // Keeps only this user's requests, newest first
    private val _list = MutableLiveData<List<UserRequest>>().apply {
        val data = IntoDevDataSource()
        data.requests {
            value = arrayListOf<UserRequest>().apply {
                // uniqueId is read when the callback runs, not when the model is made.
                for (request in it) if (request.userId == uniqueId) add(request)
            }.asReversed()
        }
    }
    val list: LiveData<List<UserRequest>> = _list

}
