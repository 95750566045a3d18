// Stand-in for com.arasthel.spannedgridlayoutmanager.SpanSize (Arasthel SpannedGridLayoutManager).
package com.arasthel.spannedgridlayoutmanager

/** How many grid cells an item covers across (width) and down (height). */
data class SpanSize(val width: Int, val height: Int)
