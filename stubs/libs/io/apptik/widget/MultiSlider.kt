// Stand-in for io.apptik.widget.MultiSlider (apptik MultiSlider): a two-thumb range slider.
package io.apptik.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A horizontal track from min to max (0 to 100 at first) with two thumbs, at min and at max; the
 * first thumb never passes the second. A touch grabs the nearer thumb and drags it. The listener
 * hears every drag step that changes a value, and every Thumb.setValue.
 */
class MultiSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnThumbValueChangeListener {
        fun onValueChanged(multiSlider: MultiSlider, thumb: Thumb, thumbIndex: Int, value: Int)
    }

    inner class Thumb internal constructor(private var value: Int) {
        fun getValue() = value

        /** Kept within min..max and on its side of the other thumb. */
        fun setValue(value: Int) {
            this.value = limit(value)
            invalidate()
            listener?.onValueChanged(this@MultiSlider, this, thumbs.indexOf(this), this.value)
        }

        internal fun limit(value: Int): Int {
            val low = if (this === thumbs[0]) min else thumbs[0].value
            val high = if (this === thumbs[0]) thumbs[1].value else max
            return value.coerceIn(low, maxOf(low, high))
        }
    }

    private var min = 0
    private var max = 100
    private val thumbs = listOf(Thumb(min), Thumb(max))
    private var listener: OnThumbValueChangeListener? = null
    private var dragged: Thumb? = null
    private val density = resources.displayMetrics.density
    private val radius = 10 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3 * density }
    private val accent = TypedValue().let { if (context.theme.resolveAttribute(android.R.attr.colorAccent, it, true)) it.data else Color.DKGRAY }

    fun getThumb(index: Int) = thumbs[index]

    fun setOnThumbValueChangeListener(listener: OnThumbValueChangeListener?) {
        this.listener = listener
    }

    /** Thumbs below the new minimum move up to it. */
    fun setMin(min: Int) {
        this.min = min
        if (max < min) max = min
        thumbs.forEach { if (it.getValue() < min) it.setValue(min) }
        invalidate()
    }

    /** Thumbs above the new maximum move down to it. */
    fun setMax(max: Int) {
        this.max = max
        if (min > max) min = max
        thumbs.reversed().forEach { if (it.getValue() > max) it.setValue(max) }
        invalidate()
    }

    private val trackStart get() = paddingLeft + radius
    private val trackWidth get() = (width - paddingLeft - paddingRight - 2 * radius).coerceAtLeast(1f)

    private fun xOf(value: Int) = trackStart + trackWidth * (value - min) / (max - min).coerceAtLeast(1)

    private fun valueAt(x: Float) = (min + (x - trackStart) / trackWidth * (max - min)).roundToInt().coerceIn(min, max)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (2 * radius + 8 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val y = (paddingTop + height - paddingBottom) / 2f
        val from = xOf(thumbs[0].getValue())
        val to = xOf(thumbs[1].getValue())
        paint.color = Color.LTGRAY
        canvas.drawLine(trackStart, y, trackStart + trackWidth, y, paint)
        paint.color = accent
        canvas.drawLine(from, y, to, y, paint)
        canvas.drawCircle(from, y, radius, paint)
        canvas.drawCircle(to, y, radius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val (first, second) = thumbs.map { abs(xOf(it.getValue()) - event.x) }
                // equal distances (thumbs on top of each other): the one that can move that way
                dragged = if (first < second || (first == second && event.x < xOf(thumbs[0].getValue()))) thumbs[0] else thumbs[1]
                parent?.requestDisallowInterceptTouchEvent(true)
                drag(event.x)
            }
            MotionEvent.ACTION_MOVE -> drag(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragged = null
        }
        return true
    }

    private fun drag(x: Float) {
        val thumb = dragged ?: return
        val value = thumb.limit(valueAt(x))
        if (value != thumb.getValue()) thumb.setValue(value)
    }
}
