/*
 * Layout params for RecyclerView children that add a SpanSize to the standard width and height;
 * the public constructors only forward to the base class.
 */
package com.arasthel.spannedgridlayoutmanager

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class SpanLayoutParams : RecyclerView.LayoutParams {

    /**
     * Stays SpanSize(0, 0) unless assigned, because the inherited constructors never set it.
     */
    var spanSize: SpanSize = SpanSize(0, 0)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(width: Int, height: Int) : super(width, height)
    constructor(source: ViewGroup.MarginLayoutParams) : super(source)
    constructor(source: ViewGroup.LayoutParams) : super(source)
    constructor(source: RecyclerView.LayoutParams) : super(source)
    /**
     * Width and height are both 0 here, so the span size is the only value this constructor
     * supplies.
     */
    internal constructor(spanSize: SpanSize) : super(0, 0) {
        this.spanSize = spanSize
    }

}
