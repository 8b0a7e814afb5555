/*
 * LinearLayoutManager that sets smooth-scroll speed from landscapeMode and catches exceptions
 * thrown while laying out children, logging them instead of crashing.
 */
package dev.into.soundboard.main.util

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import android.util.Log

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

open class WrapContentLinearLayoutManager : LinearLayoutManager {

    constructor(context: Context) : super(context)
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    /**
     * When true, calculateSpeedPerPixel uses the faster MS_PER_INCH_FASTER constant.
     */
    var landscapeMode = false

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val smoothScroller = object : LinearSmoothScroller(
                recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Milliseconds per pixel. At 480 dpi, 75/480 ≈ 0.156 ms per pixel normally and
                // 45/480 ≈ 0.094 in landscape, so landscape scrolls faster.
                return (if (landscapeMode) MS_PER_INCH_FASTER else MS_PER_INCH) / displayMetrics.densityDpi
            }

            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return super.computeScrollVectorForPosition(targetPosition)
            }
        }

        smoothScroller.targetPosition = position

        startSmoothScroll(smoothScroller)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Any exception from the superclass layout is caught and logged at verbose level, so that
        // layout pass ends early instead of crashing the app.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            Log.v("WrapContentLinearLM", "IndexOutOfBoundsException is catched $e")
        }

    }

    companion object {
        /**
         * Milliseconds to scroll one inch; a smaller value gives a faster scroll.
         */
        internal const val MS_PER_INCH = 75f
        internal const val MS_PER_INCH_FASTER = 45f
    }
}
