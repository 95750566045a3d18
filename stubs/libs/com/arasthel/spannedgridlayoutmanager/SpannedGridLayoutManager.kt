// Stand-in for com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager (Arasthel SpannedGridLayoutManager).
package com.arasthel.spannedgridlayoutmanager

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid of square cells, [spans] across the non-scrolling axis. Each item covers the cells of its
 * SpanLayoutParams.spanSize (at least 1x1, at most [spans] across; width is horizontal) and goes
 * into the first free place, row by row (column by column for HORIZONTAL), which then scrolls.
 * Every item is bound at each layout to read its span; only the visible ones stay attached.
 */
class SpannedGridLayoutManager(val orientation: Orientation, val spans: Int) : RecyclerView.LayoutManager() {

    enum class Orientation { VERTICAL, HORIZONTAL }

    private val vertical get() = orientation == Orientation.VERTICAL
    /** Item places in cells: left/right across the lanes, top/bottom along the scroll axis. */
    private var cells = emptyList<Rect>()
    private var scroll = 0

    private val cellSize get() = if (vertical) (width - paddingLeft - paddingRight) / spans else (height - paddingTop - paddingBottom) / spans
    private val viewLength get() = if (vertical) height - paddingTop - paddingBottom else width - paddingLeft - paddingRight
    private val contentLength get() = (cells.maxOfOrNull { it.bottom } ?: 0) * cellSize
    private val maxScroll get() = (contentLength - viewLength).coerceAtLeast(0)

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        SpanLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(c: Context, attrs: AttributeSet): RecyclerView.LayoutParams = SpanLayoutParams(c, attrs)

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams =
        if (lp is ViewGroup.MarginLayoutParams) SpanLayoutParams(lp) else SpanLayoutParams(lp)

    override fun checkLayoutParams(lp: RecyclerView.LayoutParams?) = lp is SpanLayoutParams

    override fun canScrollVertically() = vertical

    override fun canScrollHorizontally() = !vertical

    override fun computeVerticalScrollOffset(state: RecyclerView.State) = scroll
    override fun computeVerticalScrollExtent(state: RecyclerView.State) = viewLength
    override fun computeVerticalScrollRange(state: RecyclerView.State) = contentLength
    override fun computeHorizontalScrollOffset(state: RecyclerView.State) = scroll
    override fun computeHorizontalScrollExtent(state: RecyclerView.State) = viewLength
    override fun computeHorizontalScrollRange(state: RecyclerView.State) = contentLength

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val views = (0 until state.itemCount).map { recycler.getViewForPosition(it) }
        cells = pack(views.map { (it.layoutParams as? SpanLayoutParams)?.spanSize ?: SpanSize(1, 1) })
        scroll = scroll.coerceIn(0, maxScroll)
        views.forEachIndexed { position, view -> if (isVisible(position)) place(view, position) else recycler.recycleView(view) }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) = scrollBy(dy, recycler)

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) = scrollBy(dx, recycler)

    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        val moved = delta.coerceIn(-scroll, maxScroll - scroll)
        scroll += moved
        if (vertical) offsetChildrenVertical(-moved) else offsetChildrenHorizontal(-moved)
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)!!
            if (!isVisible(getPosition(child))) removeAndRecycleView(child, recycler)
        }
        val shown = (0 until childCount).map { getPosition(getChildAt(it)!!) }.toSet()
        cells.indices.filter { it !in shown && isVisible(it) }.forEach { place(recycler.getViewForPosition(it), it) }
        return moved
    }

    /** First fit: the earliest free place, lane by lane along the scroll axis. */
    private fun pack(sizes: List<SpanSize>): List<Rect> {
        val taken = mutableListOf<BooleanArray>()
        fun free(row: Int, lane: Int) = row >= taken.size || !taken[row][lane]
        return sizes.map { size ->
            val across = (if (vertical) size.width else size.height).coerceIn(1, spans)
            val along = (if (vertical) size.height else size.width).coerceAtLeast(1)
            var row = 0
            var lane = 0
            while (!(0 until along).all { r -> (0 until across).all { free(row + r, lane + it) } }) {
                if (++lane + across > spans) { lane = 0; row++ }
            }
            while (taken.size < row + along) taken += BooleanArray(spans)
            for (r in row until row + along) for (l in lane until lane + across) taken[r][l] = true
            Rect(lane, row, lane + across, row + along)
        }
    }

    private fun isVisible(position: Int): Boolean {
        val cell = cells.getOrNull(position) ?: return false
        return cell.bottom * cellSize > scroll && cell.top * cellSize < scroll + viewLength
    }

    private fun place(view: View, position: Int) {
        val cell = cells[position]
        val size = cellSize
        val (left, top) = if (vertical) cell.left * size + paddingLeft to cell.top * size - scroll + paddingTop
        else cell.top * size - scroll + paddingLeft to cell.left * size + paddingTop
        val (w, h) = if (vertical) cell.width() * size to cell.height() * size else cell.height() * size to cell.width() * size
        addView(view)
        val insets = Rect()
        calculateItemDecorationsForChild(view, insets)
        view.measure(
            View.MeasureSpec.makeMeasureSpec((w - insets.left - insets.right).coerceAtLeast(0), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((h - insets.top - insets.bottom).coerceAtLeast(0), View.MeasureSpec.EXACTLY)
        )
        layoutDecorated(view, left, top, left + w, top + h)
    }
}
