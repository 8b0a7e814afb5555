// Stand-in for Cast's CastButtonFactory: with no cast device in reach the cast button stays hidden.
package com.google.android.gms.cast.framework

import android.content.Context
import android.view.Menu
import android.view.MenuItem

object CastButtonFactory {
    @Suppress("UNUSED_PARAMETER")
    fun setUpMediaRouteButton(context: Context, menu: Menu, menuResourceId: Int): MenuItem? =
        menu.findItem(menuResourceId)?.apply { isVisible = false }
}
