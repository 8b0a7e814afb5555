/*
 * Shows the current user's own requests in a bottom sheet. The context saved in onAttach builds
 * LocalData, and onViewCreated hands LocalData's uniqueRequestId to RequestListViewModel. Each
 * list the model publishes becomes a new UserRequestAdapter on the recycler view. onAttach has to
 * run before onCreateView, because attachedContext is lateinit and is read there.
 */
package dev.into.soundboard.main.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dev.into.soundboard.main.R
import dev.into.soundboard.main.adapter.UserRequestAdapter
import dev.into.soundboard.main.model.UserRequest
import dev.into.soundboard.main.util.LocalData
import dev.into.soundboard.main.util.WrapContentLinearLayoutManager

class RequestList : BottomSheetDialogFragment() {
    private lateinit var viewModel: RequestListViewModel
    lateinit var attachedContext: Context
    private lateinit var ld: LocalData

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The model is scoped to this fragment, so it and its loaded list outlive configuration
        // changes of the sheet.
        viewModel =
            ViewModelProviders.of(this).get(RequestListViewModel::class.java)
        ld = LocalData(attachedContext)
        return inflater.inflate(R.layout.fragment_request_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.title_myrequests)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = WrapContentLinearLayoutManager(attachedContext)

        // This is set on every view creation, and the model filters requests by this id.
        viewModel.uniqueId = ld.uniqueRequestId

        // Each emitted list replaces the whole adapter rather than updating the existing one.
        viewModel.list.observe(this, Observer<List<UserRequest>> { list ->
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.adapter = UserRequestAdapter(list)
        })

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onAttach(context: Context) {
        attachedContext = context
        super.onAttach(context)
    }
}
