/*
 * Feeds the list of user requests given at construction into a RecyclerView: each row inflates the
 * user_request_card layout through UserRequestViewHolder, and binding hands that row's item to the
 * holder.
 */
package dev.into.soundboard.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.UserRequest
import dev.into.soundboard.main.viewholder.UserRequestViewHolder

class UserRequestAdapter(val items: List<UserRequest>) :
    RecyclerView.Adapter<UserRequestViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): UserRequestViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return UserRequestViewHolder(inflater, parent, R.layout.user_request_card)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: UserRequestViewHolder, index: Int) {
        // The row position indexes straight into items, so the count reported above must match
        // this list's size.
        val item = items[index]
        holder.bind(item)
    }
}
