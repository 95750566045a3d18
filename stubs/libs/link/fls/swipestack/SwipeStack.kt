// Stand-in for link.fls.swipestack.SwipeStack (flschweiger SwipeStack): a stack of swipeable cards over an Adapter.
package link.fls.swipestack

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Adapter
import kotlin.math.abs

/**
 * Shows the adapter's items from [currentPosition] on as up to three cards, the top one last drawn.
 * Dragging the top card sideways moves and tilts it; let go past a third of the width it is swiped
 * to that side, else it returns. Cards are (re)read from the adapter lazily, at the next layout or
 * swipe, after setAdapter, resetStack and notifyDataSetChanged, each position once and in order,
 * reusing the previous card views as convertView.
 */
class SwipeStack @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    interface SwipeStackListener {
        fun onViewSwipedToLeft(position: Int)
        fun onViewSwipedToRight(position: Int)
        fun onStackEmpty()
    }

    /** progress is the drag as a fraction of the width, -1 (left) to 1 (right). */
    interface SwipeProgressListener {
        fun onSwipeStart(position: Int)
        fun onSwipeProgress(position: Int, progress: Float)
        fun onSwipeEnd(position: Int)
    }

    private var adapter: Adapter? = null
    private var listener: SwipeStackListener? = null
    private var progressListener: SwipeProgressListener? = null
    private var stale = true
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    private val observer = object : DataSetObserver() {
        override fun onChanged() = refresh()
        override fun onInvalidated() = refresh()
    }

    /** Adapter position of the top card; the adapter's count once every card is swiped. */
    var currentPosition = 0
        private set

    fun setAdapter(adapter: Adapter?) {
        this.adapter?.unregisterDataSetObserver(observer)
        this.adapter = adapter
        adapter?.registerDataSetObserver(observer)
        currentPosition = 0
        refresh()
    }

    fun setListener(listener: SwipeStackListener?) {
        this.listener = listener
    }

    fun setSwipeProgressListener(listener: SwipeProgressListener?) {
        progressListener = listener
    }

    /** Starts again from the adapter's first item. */
    fun resetStack() {
        currentPosition = 0
        refresh()
    }

    fun swipeTopViewToLeft() = swipe(false)

    fun swipeTopViewToRight() = swipe(true)

    private fun refresh() {
        stale = true
        requestLayout()
        invalidate()
    }

    /** Rebuilds the cards when stale, then adds cards below until three show or the adapter ends. */
    private fun fillStack() {
        val adapter = adapter
        val old = if (stale) (childCount - 1 downTo 0).map { getChildAt(it) } else emptyList()
        if (stale) removeAllViewsInLayout()
        stale = false
        if (adapter == null) return
        while (childCount < STACK_SIZE && currentPosition + childCount < adapter.count) {
            val card = adapter.getView(currentPosition + childCount, old.getOrNull(childCount), this)
            addViewInLayout(card, 0, card.layoutParams ?: generateDefaultLayoutParams(), true)
        }
    }

    private fun topCard(): View? = if (childCount > 0) getChildAt(childCount - 1) else null

    /**
     * The card leaves at once; the library first animates it off-screen, then notifies.
     */
    private fun swipe(toRight: Boolean) {
        fillStack()
        val top = topCard() ?: return
        val position = currentPosition++
        removeView(top)
        if (toRight) listener?.onViewSwipedToRight(position) else listener?.onViewSwipedToLeft(position)
        fillStack()
        if (childCount == 0) listener?.onStackEmpty()
    }

    override fun generateDefaultLayoutParams() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        )
    }

    /** Every card fills the padded area; each card below the top is drawn 5% smaller. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        fillStack()
        val width = r - l - paddingLeft - paddingRight
        val height = b - t - paddingTop - paddingBottom
        for (i in 0 until childCount) {
            val card = getChildAt(i)
            card.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            card.layout(paddingLeft, paddingTop, paddingLeft + width, paddingTop + height)
            val scale = 1f - 0.05f * (childCount - 1 - i)
            card.scaleX = scale
            card.scaleY = scale
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> start(event)
            MotionEvent.ACTION_MOVE -> if (!dragging) startDragIfSideways(event)
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val top = topCard() ?: return false
        val dx = event.x - downX
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> start(event)
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) startDragIfSideways(event)
                if (dragging) {
                    top.translationX = dx
                    top.rotation = 20f * dx / width
                    progressListener?.onSwipeProgress(currentPosition, (dx / width).coerceIn(-1f, 1f))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                progressListener?.onSwipeEnd(currentPosition)
                // Snaps back at once; the library animates the card back.
                top.translationX = 0f
                top.rotation = 0f
                if (event.actionMasked == MotionEvent.ACTION_UP && abs(dx) > width / 3f) swipe(dx > 0)
            }
        }
        return true
    }

    private fun start(event: MotionEvent) {
        downX = event.x
        downY = event.y
        dragging = false
    }

    private fun startDragIfSideways(event: MotionEvent) {
        val dx = abs(event.x - downX)
        if (dx > touchSlop && dx > abs(event.y - downY) && topCard() != null) {
            dragging = true
            parent?.requestDisallowInterceptTouchEvent(true)
            progressListener?.onSwipeStart(currentPosition)
        }
    }

    private companion object {
        /**
         * Size, the 20° tilt and the 5% scale are fixed here; the library reads stack_size,
         * swipe_rotation, scale_factor and other styling from XML attributes.
         */
        const val STACK_SIZE = 3
    }
}
