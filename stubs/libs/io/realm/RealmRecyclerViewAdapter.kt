// Stand-in for RealmRecyclerViewAdapter (Realm's android-adapters): a RecyclerView.Adapter over an
// OrderedRealmCollection. With autoUpdate, while attached to a RecyclerView it listens to its live
// RealmResults and calls notifyDataSetChanged after each change (modifications always count).
package io.realm

import androidx.recyclerview.widget.RecyclerView

abstract class RealmRecyclerViewAdapter<T, S : RecyclerView.ViewHolder>(
    val data: OrderedRealmCollection<T>?,
    private val autoUpdate: Boolean,
    @Suppress("UNUSED_PARAMETER") updateOnModification: Boolean = true
) : RecyclerView.Adapter<S>() {
    /**
     * Ignores updateOnModification and redraws everything; the library notifies only the changed
     * ranges.
     */
    private val listener = RealmChangeListener<Any> { notifyDataSetChanged() }

    override fun getItemCount(): Int = data?.size ?: 0

    fun getItem(index: Int): T? = data?.getOrNull(index)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (autoUpdate) (data as? RealmResults<*>)?.addListener(listener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        (data as? RealmResults<*>)?.removeListener(listener)
    }
}
