package net.zalriza.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be limited to one direction or turned off; pages set in code still
 * change.
 */
class EnhancedViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var direction = SwipeDirection.all
    private var downX = 0f

    fun setAllowedSwipeDirection(direction: SwipeDirection) {
        this.direction = direction
    }

    /**
     * Only touch is limited. setCurrentItem still moves in any direction.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean = isSwipeAllowed(ev) && super.onTouchEvent(ev)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isSwipeAllowed(ev) && super.onInterceptTouchEvent(ev)

    private fun isSwipeAllowed(ev: MotionEvent): Boolean {
        // ACTION_DOWN always passes and records where the finger started. Each move is compared
        // with that point, not with the move before it.
        if (ev.action == MotionEvent.ACTION_DOWN) downX = ev.x
        return when (direction) {
            SwipeDirection.all -> true
            SwipeDirection.none -> false
            // A finger moving left brings the next page in, i.e. a swipe to the right page.
            SwipeDirection.right -> ev.action != MotionEvent.ACTION_MOVE || ev.x <= downX
            // For example, with the finger down at 300, a move to 320 passes for left and one to
            // 250 is refused.
            SwipeDirection.left -> ev.action != MotionEvent.ACTION_MOVE || ev.x >= downX
        }
    }
}
