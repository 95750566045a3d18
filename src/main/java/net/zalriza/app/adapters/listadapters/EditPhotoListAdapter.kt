/*
 * Shows an editable grid of at most five photo slots, where an item with id -1 and no uri acts as
 * the "add photo" slot. The constructor turns the given ids into items and appends one such slot
 * while fewer than five exist, and later calls keep that slot last. onBindViewHolder sends the
 * action button either to the delegate's source picker for the id -1 slot or to deleteItem for any
 * other item. setImageURI fills the trailing slot with a picked image.
 */
package net.zalriza.app.adapters.listadapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.arasthel.spannedgridlayoutmanager.SpanLayoutParams
import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.li_edit_photo.view.*

import net.zalriza.app.R
import net.zalriza.app.extensions.photoURL
import net.zalriza.app.extensions.setVisible
import net.zalriza.app.models.PhotoItem

class EditPhotoListAdapter(private val photos: ArrayList<Int>? = null) : androidx.recyclerview.widget.RecyclerView.Adapter<EditPhotoListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        fun bindItem(item: PhotoItem, index: Int) {
            // The first slot spans two columns and two rows in the spanned grid, and every other
            // slot takes one cell.
            val spanSize =  if (index == 0) 2 else 1
            itemView.layoutParams = SpanLayoutParams(SpanSize(spanSize, spanSize))
            itemView.findViewById<FrameLayout>(R.id.edit_photo_container).setClipToOutline(true)
            // A slot shows an image when it has a server id, loaded from photoURL, or a local uri
            // picked on the device. The server id wins if both are set. Otherwise the slot shows
            // the placeholder with an add icon and no number.
            if (item.id > 0 || item.uri != null) {
                if (item.id > 0) {
                    Picasso.get().load(item.photoURL).into(itemView.iv_photo)
                } else {
                    itemView.iv_photo.setImageURI(item.uri)
                }
                itemView.iv_photo.setVisible(true)
                itemView.iv_photo_placeholder.setVisible(false)
                // Numbers are one-based, so the slot at index 0 shows "1".
                itemView.tv_number.text = (index + 1).toString()
                itemView.iv_action_button.setImageResource(R.drawable.ic_delete_photo)
            } else {
                itemView.iv_photo.setVisible(false)
                itemView.iv_photo_placeholder.setVisible(true)
                itemView.tv_number.text = ""
                itemView.iv_action_button.setImageResource(R.drawable.ic_add_photo)
            }
            itemView.pb_uploading.setVisible(item.isLoading)
        }
    }

    var delegate: UploadItemDelegate? = null
    /**
     * Each id becomes a PhotoItem. A null list gives an empty one, which init then fills with the
     * single add slot.
     */
    private var photoList: MutableList<PhotoItem> = photos?.map { PhotoItem(it) }?.toMutableList() ?: arrayListOf()
    private var position = 0

    /**
     * Five is the slot cap used throughout. With three ids the list becomes three photos plus one
     * add slot, and with five ids no add slot is added.
     */
    init {
        if (photoList.size < 5) {
            photoList.add(PhotoItem(-1))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.li_edit_photo, parent, false)
        return ViewHolder(v)
    }


    override fun getItemCount(): Int {
        return photoList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        val item = photoList[position]
        holder.bindItem(item, position)

        view.findViewById<ImageView>(R.id.iv_action_button).setOnClickListener {
            if (item.id == -1) {
                delegate?.showSourceSelectionView()
                return@setOnClickListener
            }
            deleteItem(item)
        }
    }

    /**
     * Writes the uri into the last item, so the add slot must still be last when a picked image
     * arrives. The same item is returned to the caller.
     */
    fun setImageURI(data: Uri): PhotoItem {
        photoList.last().uri = data
        notifyItemChanged(photoList.size - 1)
        return photoList.last()
    }

    fun addNewPhotoItemIfNeeded() {
        // A list that already holds five items gets no extra add slot.
        if (photoList.size == 5) {
            return
        }
        photoList.add(PhotoItem(-1))
        notifyItemInserted(photoList.size - 1)
    }

    fun deleteItem(photo: PhotoItem) {
        val index = photoList.indexOf(photo)
        if (index < 0) {
            return
        }
        // Five items ending in the add slot lose the photo and keep four items, with the add slot
        // last. Five real photos first gain an add slot, making six items, then lose the photo,
        // ending at five with the add slot last. Fewer than five items just lose the photo.
        if (photoList.size == 5 && photoList.last().id == -1) {
            photoList.removeAt(index)
            delegate?.OnItemRemove(photo)
            notifyDataSetChanged()
            return
        }
        if (photoList.size == 5) {
            photoList.add(PhotoItem(-1))
            notifyItemInserted(photoList.size - 1)
        }
        photoList.removeAt(index)
        notifyDataSetChanged()
        delegate?.OnItemRemove(photo)
    }

    /**
     * True while any item reports isLoading, which also drives each slot's progress bar.
     */
    fun isItemUploading(): Boolean {
        photoList.forEach {
            if (it.isLoading) {
                return true
            }
        }
        return false
    }
}
