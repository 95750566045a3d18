/*
 * Shows an optional empty view while the adapter has no items and hides it otherwise. It re-checks
 * on every adapter swap and on change, insert and remove notifications. An emptyView assigned
 * after the adapter is set only updates at the next such event or after setBackground is called.
 */
package net.zalriza.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that shows its empty view while its adapter holds no items.
 */
class EmptyStateRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    var emptyView: View? = null

    /**
     * Range-changed and move notifications are not observed, since they leave the item count as it
     * was.
     */
    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = setBackground()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = setBackground()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = setBackground()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // The old adapter is unregistered before the swap, so its later changes no longer toggle
        // this view's empty view.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        setBackground()
    }

    fun setBackground() {
        // A null adapter counts as empty, so the empty view shows.
        emptyView?.visibility = if ((adapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE
    }
}
