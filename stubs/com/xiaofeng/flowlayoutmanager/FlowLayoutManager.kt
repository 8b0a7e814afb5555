// Stand-in for the FlowLayoutManager library: lays items out left to right, starting a new row
// when the next one no longer fits the width, and scrolls vertically. All items are laid out.
package com.xiaofeng.flowlayoutmanager

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

open class FlowLayoutManager : RecyclerView.LayoutManager() {

    private var scrollOffset = 0
    private var contentHeight = 0

    private val maxScrollOffset: Int
        get() = max(0, contentHeight - height)

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun canScrollVertically(): Boolean = true

    /** Whether the content can scroll further up (direction < 0) or down (direction > 0). */
    fun canScrollVertically(direction: Int): Boolean =
        canScrollVertically() && if (direction < 0) scrollOffset > 0 else scrollOffset < maxScrollOffset

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val left = paddingLeft
        val right = width - paddingRight
        var x = left
        var y = paddingTop
        var rowHeight = 0
        for (position in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val params = view.layoutParams as RecyclerView.LayoutParams
            val w = getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin
            val h = getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin
            if (x > left && x + w > right) {
                x = left
                y += rowHeight
                rowHeight = 0
            }
            layoutDecoratedWithMargins(view, x, y - scrollOffset, x + w, y + h - scrollOffset)
            x += w
            rowHeight = max(rowHeight, h)
        }
        contentHeight = y + rowHeight + paddingBottom
        if (scrollOffset > maxScrollOffset) {
            offsetChildrenVertical(scrollOffset - maxScrollOffset)
            scrollOffset = maxScrollOffset
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (childCount == 0) return 0
        val target = (scrollOffset + dy).coerceIn(0, maxScrollOffset)
        val consumed = target - scrollOffset
        scrollOffset = target
        offsetChildrenVertical(-consumed)
        return consumed
    }
}
