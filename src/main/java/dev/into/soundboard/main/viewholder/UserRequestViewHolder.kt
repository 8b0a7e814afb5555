/*
 * Shows one user request as a summary line and a status icon. It builds on a plain
 * RecyclerView.ViewHolder rather than the SoundHolder base used by the other rows. bind copies the
 * summary and picks the icon and its tint from isFulfilled; it keeps no other state.
 */
package dev.into.soundboard.main.viewholder

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import dev.into.soundboard.main.R
import dev.into.soundboard.main.model.UserRequest

class UserRequestViewHolder(inflater: LayoutInflater, parent: ViewGroup, @LayoutRes res: Int) : RecyclerView.ViewHolder(inflater.inflate(res, parent, false)) {

    private val context = parent.context
    private val summary = itemView.findViewById<TextView>(R.id.userRequestSummary)
    private val fulfilledImage: ImageView = itemView.findViewById(R.id.fulfilled)

    private var fulfilled = false

    fun bind(request: UserRequest){
        summary.text = request.summary
        setFulfilled(request.isFulfilled)
    }

    private fun setFulfilled(value: Boolean){
        // Fulfilled requests get ic_done tinted colorFulfilled; open ones get ic_access_time
        // tinted colorDisabled. The icon is replaced on every bind, so a recycled row never keeps
        // the previous request's status.
        fulfilledImage.setImageDrawable(tintedWith(if (value) R.drawable.ic_done_24dp else R.drawable.ic_access_time_24dp, if (value) R.color.colorFulfilled else R.color.colorDisabled))
        fulfilled = value
    }

    /**
     * Wraps the drawable so DrawableCompat can tint it with a single-colour list taken from the
     * colour resource via the parent's context.
     */
    private fun tintedWith(@DrawableRes resId: Int, @ColorRes color: Int): Drawable{
        val drawable = DrawableCompat.wrap(AppCompatDrawableManager.get().getDrawable(context, resId))
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(ContextCompat.getColor(context, color)))
        return drawable
    }
}
