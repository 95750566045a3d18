// Stand-in for com.weiwangcn.betterspinner.library.BetterSpinner (Lesilva BetterSpinner): a drop-down list that looks like a text field.
package com.weiwangcn.betterspinner.library

import android.content.Context
import android.util.AttributeSet
import android.widget.AutoCompleteTextView

/** Not typeable: a tap shows the adapter's whole list, whatever the text; picking an item sets the text. */
class BetterSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AutoCompleteTextView(context, attrs) {

    init {
        keyListener = null
        isClickable = true
    }

    override fun enoughToFilter() = true

    override fun performClick(): Boolean {
        if (isEnabled && adapter != null) {
            performFiltering("", 0)
            showDropDown()
        }
        return super.performClick()
    }
}
