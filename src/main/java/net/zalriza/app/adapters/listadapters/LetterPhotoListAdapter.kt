/*
 * Shows picked photo attachments in a grid-style list and keeps one empty "add photo" slot (id -1,
 * no uri) at the end while there is room. The slot cap is maxElements, so a full list holds only
 * photos. The host learns of taps through delegate: an empty slot asks it to show a source picker,
 * and a delete reports the removed item. After the picker returns, the host calls setImageURI to
 * fill the last slot, then addNewPhotoItemIfNeeded to append a fresh empty slot.
 */
package net.zalriza.app.adapters.listadapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.li_edit_photo_attachment.view.*
import net.zalriza.app.R
import net.zalriza.app.extensions.setVisible
import net.zalriza.app.models.PhotoItem

class LetterPhotoListAdapter : RecyclerView.Adapter<LetterPhotoListAdapter.ViewHolder>(){

    /**
     * Caps the total number of rows, including the empty slot. With 2, the list goes [empty] → [A,
     * empty] → [A, B], and after [A, B] no empty slot is added.
     */
    var maxElements = 2

    private val photoList: MutableList<PhotoItem> = mutableListOf()
    var delegate: UploadItemDelegate? = null
    init {
        // Empty slot used to pick a new photo
        photoList.add(PhotoItem(-1))
    }
    /**
     * Listeners set here are assigned after bindItem runs, so they replace the ones bindItem
     * installs on the same views.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val itemView: View = holder.itemView
        val item = photoList[position]
        holder.bindItem(item)

        itemView.iv_action_button_attachment.setOnClickListener {
            deleteItem(item)
            delegate?.OnItemRemove(item)
        }

        itemView.setOnClickListener {
            if (item.uri == null){
                delegate?.showSourceSelectionView()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.li_edit_photo_attachment, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return photoList.size
    }

    /**
     * True only when every slot is used. Because of the size cap, the list holds no empty slot at
     * that point.
     */
    fun isListFilled() = photoList.size == maxElements

    /**
     * Fills whichever row is last, on the assumption that it is the empty slot. It returns that
     * same item, so the caller can track its upload state and id.
     */
    fun setImageURI(data: Uri): PhotoItem {
        photoList.last().uri = data
        notifyItemChanged(photoList.size - 1)
        return photoList.last()
    }

    /**
     * Adds an empty slot only below the cap and only when the list is empty or its last row
     * already has a photo. This means repeated calls never stack several empty slots.
     */
    fun addNewPhotoItemIfNeeded(){
        if (photoList.size == maxElements){
            return
        }
        if (photoList.isEmpty() || photoList.last().uri != null){
            photoList.add(PhotoItem(-1))
            notifyItemInserted(photoList.size - 1)
        }
    }

    /**
     * Removes the first item equal to photo and silently ignores an unknown one. Refilling the
     * empty slot before notifying means [A, B] becomes [B, empty] in one refresh.
     */
    fun deleteItem(photo: PhotoItem) {
        val index = photoList.indexOf(photo)
        if (index < 0) {
            return
        }
        photoList.removeAt(index)
        addNewPhotoItemIfNeeded()
        notifyDataSetChanged()
    }

    /**
     * Removes only items whose id is not -1. Any row with id -1 stays, whether or not it has a
     * uri. The empty slot is then restored if needed.
     */
    fun clearItems(){
        val itemsToClear = photoList.filter { item -> item.id != -1 }
        photoList.removeAll(itemsToClear)
        notifyDataSetChanged()

        addNewPhotoItemIfNeeded()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItem(item: PhotoItem) {

            if (item.uri != null) {
                itemView.iv_photo_placeholder_attachment.setImageURI(item.uri)

                itemView.iv_action_button_attachment.visibility = View.VISIBLE
                itemView.iv_action_button_attachment.setImageResource(R.drawable.ic_delete_photo)

                // Tapping a photo while it is uploading does nothing. Otherwise the tap removes
                // it.
                itemView.setOnClickListener {
                    when {
                        (item.isLoading) -> {}
                        (item.uri != null || item.id != -1) -> deleteItem(item)
                    }
                }

            } else {
                itemView.iv_photo_placeholder_attachment.setImageResource(R.drawable.ic_photo_shape)
                itemView.iv_action_button_attachment.visibility = View.GONE
            }

            itemView.pb_uploading_attachment.setVisible(item.isLoading)

            val buttonDeleteView = itemView.iv_action_button_attachment
            buttonDeleteView.setOnClickListener {
                if (!item.isLoading) {
                    deleteItem(item)
                }
            }
        }
    }

    /**
     * Reports whether at least one row is still uploading, and returns false for a list with no
     * loading rows.
     */
    fun isItemUploading(): Boolean {
        photoList.forEach {
            if (it.isLoading) return true
        }
        return false
    }

    /**
     * Returns server ids in list order and skips every row still marked -1, such as the empty
     * slot.
     */
    fun getIdList(): List<Int> {
        val listId = mutableListOf<Int>()
        photoList.forEach {
            if (it.id != -1) listId.add(it.id)
        }
        return listId
    }
}
