/*
 * Requests the featured showcases from IntoDevDataSource once, when the model is created. Each
 * result the callback delivers is published unchanged through the read-only list.
 */
package dev.into.soundboard.main.ui.fragments.featured

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dev.into.soundboard.main.model.IntoDevDataSource
import dev.into.soundboard.main.model.Showcase

class FeaturedViewModel : ViewModel() {

    private val _list = MutableLiveData<List<Showcase>>().apply {
        val data = IntoDevDataSource()
        data.featured {
            value = it
        }
    }
    val list: LiveData<List<Showcase>> = _list

}
