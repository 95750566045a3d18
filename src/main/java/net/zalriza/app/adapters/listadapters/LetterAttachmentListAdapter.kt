/*
 * Shows a letter's attachments as rounded thumbnails. In the constructor each attachment Int
 * becomes a PhotoItem whose URI comes from PhotoType.attachmentFull.url, and binding loads that
 * URI with Picasso, using the same placeholder while loading and on error. Tapping a thumbnail
 * opens GalleryActivity with the URLs of all attachments and the tapped index. photoList is built
 * only once, so later changes to attachments do not change the item count.
 */
package net.zalriza.app.adapters.listadapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import io.realm.OrderedRealmCollection
import io.realm.RealmList
import net.zalriza.app.R
import net.zalriza.app.activities.GalleryActivity
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.models.PhotoItem
import net.zalriza.app.models.PhotoType

class LetterAttachmentListAdapter(private val attachments: OrderedRealmCollection<Int>) : RecyclerView.Adapter<LetterAttachmentListAdapter.ViewHolder>() {

    private var photoList: MutableList<PhotoItem> = ArrayList()

    init {
        for (attachment in attachments) {
            // One PhotoItem is added per attachment, in collection order, so an index in photoList
            // is also an index in attachments; startGallery relies on this when it passes the
            // tapped position.
            photoList.add(PhotoItem(attachment, PhotoType.attachmentFull, Uri.parse(PhotoType.attachmentFull.url(attachment))))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(photoList[position])
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.li_letter_attachment, parent, false)
        return ViewHolder(v as View)
    }

    override fun getItemCount(): Int {
        return photoList.count()
    }

    private fun startGallery(context: Context, index: Int) {
        val intent = Intent(context, GalleryActivity::class.java)

        // The gallery receives the full URL list and starts at index; the cast of context to
        // Activity requires that the item view belongs to an Activity.
        intent.putStringArrayListExtra(IntentVar.URLS, PhotoType.attachmentFull.urls(attachments as RealmList<Int>) as java.util.ArrayList<String>?)
        intent.putExtra(IntentVar.INDEX, index)
        (context as Activity).startActivity(intent)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItem(item: PhotoItem) {
            // An item without a URI gets neither an image request nor a click listener.
            if (item.uri != null) {
                Picasso.get()
                        .load(item.uri)
                        .placeholder(R.drawable.ic_photo_shape)
                        .error(R.drawable.ic_photo_shape)
                        .into(itemView.findViewById<RoundedImageView>(R.id.iv_photo_placeholder_attachment))

                val imageContainer = itemView.findViewById<FrameLayout>(R.id.edit_photo_container)
                imageContainer.setOnClickListener {
                    // adapterPosition is read when the thumbnail is tapped, so it reflects the
                    // item's current place in the list.
                    startGallery(itemView.context, adapterPosition)
                }
            }
        }
    }
}
