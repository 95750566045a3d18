/*
 * Shows the letters exchanged with one female profile as a list of sent and received rows, plus an
 * optional compose row. Letters come from a live Realm collection. getItemViewType maps each
 * position to a letter row by its outgoing flag, and maps any position past the collection to the
 * compose row, which exists only while itemsCount is larger than letters.size. The compose row,
 * setImageUri and uploadPhoto all work on the single attachmentAdapter, so a picked image is added
 * to that strip, uploaded, and later read back as an id when sendLetter posts. itemsCount is not
 * derived from the collection after construction, so callers keep it in step through
 * updateItemsCount and increaseItemsCount.
 */
package net.zalriza.app.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollection
import io.realm.RealmList
import io.realm.RealmRecyclerViewAdapter

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.element_send_letter.view.*
import kotlinx.android.synthetic.main.item_inbox_received.view.*
import kotlinx.android.synthetic.main.item_inbox_sent.view.*

import net.zalriza.app.R
import net.zalriza.app.activities.ProfileActivity
import net.zalriza.app.adapters.listadapters.LetterAttachmentListAdapter
import net.zalriza.app.adapters.listadapters.LetterPhotoListAdapter
import net.zalriza.app.adapters.listadapters.UploadItemDelegate
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.network.UploadCallback
import net.zalriza.app.extensions.formatedDate
import net.zalriza.app.extensions.setPresent
import net.zalriza.app.models.Letter
import net.zalriza.app.models.PhotoItem
import net.zalriza.app.models.PhotoType
import net.zalriza.app.models.RealmFemaleProfile
import net.zalriza.app.models.RealmOwnMaleProfile
import net.zalriza.app.models.UploadType

/**
 * Built with automatic updates and updates on modification both on, so changes to the Realm
 * collection refresh the list. uploadPhoto, sendLetter and their callbacks cast context to
 * Activity, so those paths need an Activity as context.
 */
class LettersAdapter(private var femaleProfile: RealmFemaleProfile, private var ownMaleProfile: RealmOwnMaleProfile, private var letters: OrderedRealmCollection<Letter>, val context: Context?)
    : RealmRecyclerViewAdapter<Letter, RecyclerView.ViewHolder>(letters, true, true) {

    /**
     * Called when the compose row wants an image source, either from its first-photo placeholder
     * or from the attachments strip through showSourceSelectionView.
     */
    var attachmentsItemClickedDelegate: AttachmentsItemClickedDelegate? = null

    interface AttachmentsItemClickedDelegate {
        fun itemClicked()
    }

    /**
     * Row kinds returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private var VIEW_TYPE_OUTGOING = 0
    private val VIEW_TYPE_INCOMING = 1
    private val VIEW_TYPE_SEND = 2

    /**
     * Row count reported to the RecyclerView. For example, with 5 letters it starts at 5, and
     * after increaseItemsCount it is 6, so position 5 becomes the compose row.
     */
    private var itemsCount = letters.size

    /**
     * A single strip shared by every bind of the compose row and by setImageUri and uploadPhoto,
     * so pending attachments are held here rather than in a holder.
     */
    val attachmentAdapter = LetterPhotoListAdapter()

    override fun getItemViewType(position: Int): Int {
        // Positions at or past letters.size have no letter and give null, which selects the
        // compose row. For example, with 3 letters and itemsCount 4, position 3 maps to
        // VIEW_TYPE_SEND.
        val isOutgoing: Boolean? = if (position < letters.size) letters[position].isOutgoing else null

        return when {
            isOutgoing == true -> VIEW_TYPE_OUTGOING
            isOutgoing == false -> VIEW_TYPE_INCOMING
            else -> VIEW_TYPE_SEND
        }

    }

    /**
     * Puts the picked image into the shared strip and returns its PhotoItem, which is the item
     * uploadPhoto takes together with the file.
     */
    fun setImageUri(data: Uri): PhotoItem {
        val item = attachmentAdapter.setImageURI(data)
        attachmentAdapter.addNewPhotoItemIfNeeded()
        return item
    }

    fun uploadPhoto(file: File, photoItem: PhotoItem) {
        // The item is marked as loading and the strip refreshed before the request starts, so the
        // strip can show the pending state during the upload.
        photoItem.isLoading = true
        attachmentAdapter.notifyDataSetChanged()
        ServerAPI.shared.uploadImage(UploadType.attachment, file, object : UploadCallback(context as Activity) {
            // The server id stored here is what the strip holds when sendLetter calls getIdList.
            override fun onSuccess(photoId: Int) {
                photoItem.id = photoId
                photoItem.isLoading = false
                attachmentAdapter.notifyDataSetChanged()
            }

            // On failure the error is shown and the item is taken out of the strip.
            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, context as Activity)
                attachmentAdapter.deleteItem(photoItem)
            }
        })
    }

    /**
     * Resets the count to the collection size, which drops a compose row that increaseItemsCount
     * added.
     */
    fun updateItemsCount() {
        itemsCount = letters.size
    }

    /**
     * Adds one row beyond the current count. The first call after a reset to letters.size creates
     * the compose row at the end.
     */
    fun increaseItemsCount() {
        itemsCount++
    }

    override fun getItemId(position: Int): Long {
        return letters[position].id
    }

    override fun getItemCount(): Int {
        // A zero count is re-read from the collection, so an adapter built before any letters
        // loaded shows them once they exist. For example, built with 0 letters and later holding
        // 4, it returns 4. A nonzero count is never re-read here.
        if (itemsCount == 0) {
            itemsCount = letters.size
        }
        return itemsCount
    }

    /**
     * Any view type other than incoming or outgoing gets the compose layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == VIEW_TYPE_INCOMING) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_received, parent, false)
            ReceivedViewHolder(view)
        } else if (viewType == VIEW_TYPE_OUTGOING) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_sent, parent, false)
            SentViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.element_send_letter, parent, false)
            NewMessageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed from the position, and letters[position] is read only for letter
        // rows, because the compose row lies past the end of the collection.
        val viewType = getItemViewType(position)
        if (viewType == VIEW_TYPE_INCOMING) {
            (holder as ReceivedViewHolder).bind(letters[position])
        } else if (viewType == VIEW_TYPE_OUTGOING) {
            (holder as SentViewHolder).bind(letters[position])
        } else {
            (holder as NewMessageViewHolder).bind()
        }
    }

    /**
     * The compose row. It implements UploadItemDelegate so that the shared strip can report source
     * requests and removals back to it.
     */
    inner class NewMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), UploadItemDelegate {

        fun bind() {
            itemView.nameLSentEditText.text = ownMaleProfile.firstName
            Picasso.get()
                    .load(PhotoType.manSmall.url(ownMaleProfile.profilePhoto))
                    .placeholder(R.drawable.ic_man_placeholder)
                    .fit()
                    .centerCrop()
                    .into(itemView.avatarSentImageView)

            // The delegate is set again on every bind because the shared adapter holds only one
            // delegate, so callbacks go to the most recently bound compose row.
            attachmentAdapter.delegate = this
            itemView.attachmentListRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemView.attachmentListRecyclerView.adapter = attachmentAdapter

            itemView.sendButton.setOnClickListener{
                sendLetter(femaleProfile)
            }

            // Tapping the placeholder asks the host for an image source and replaces the
            // placeholder with the attachments strip.
            itemView.addFirstPhotoLayout.setOnClickListener {
                attachmentsItemClickedDelegate?.itemClicked()
                enableRecyclerView(true)
            }


        }

        override fun showSourceSelectionView() {
            attachmentsItemClickedDelegate?.itemClicked()
        }

        /**
         * When the last attachment is removed, the placeholder comes back in place of the empty
         * strip.
         */
        override fun OnItemRemove(photo: PhotoItem) {
            if (attachmentAdapter.itemCount == 0) {
                enableRecyclerView(false)
            }
        }

        /**
         * Passing true shows the strip and hides the placeholder; passing false does the reverse.
         */
        private fun enableRecyclerView(enable: Boolean) {
            itemView.addFirstPhotoLayout.setPresent(!enable)
            itemView.attachmentListRecyclerView.setPresent(enable)
        }

        private fun sendLetter(realmFemaleProfile: RealmFemaleProfile) {
            val ids = attachmentAdapter.getIdList()
            val idsArray = ids.toTypedArray()

            val text = itemView.sentLetterEditText.text.toString()

            // Nothing is sent if there is neither text nor an attachment id. Text alone or
            // attachments alone is enough.
            if (text.isNullOrEmpty() && idsArray.isEmpty()) return
            ServerAPI.shared.sendLetter(realmFemaleProfile.id, text, idsArray, object : APICallback<Int> {
                override fun onSuccess(data: Int?) {
                    // A local Letter is stored only when the server returns the new letter id. It
                    // is marked outgoing, carries the attachment ids and the correspondent id, and
                    // is timestamped by getCurrentStringDate.
                    data?.let {
                        val realmIds = RealmList<Int>()
                        realmIds.addAll(idsArray)
                        val letter = Letter(it.toLong(), text, getCurrentStringDate(), true, false, realmIds, realmFemaleProfile.id)
                        DataManager.getInstance().addLetter(letter)
                        // The count is raised with the added letter, before the refresh, so the
                        // compose row stays last.
                        increaseItemsCount()
                    }

                    // The refresh, clearing of the text and attachments, and the balance update
                    // run on every successful call, even when no id came back.
                    notifyDataSetChanged()
                    itemView.sentLetterEditText.setText("")
                    attachmentAdapter.clearItems()
                    DataManager.getInstance().updateBalance()
                    // The host screen reports the sent letter to its caller.
                    (context as Activity).setResult(Activity.RESULT_OK)

                }

                // On failure the typed text and attachments stay in place, so the user can try
                // again.
                override fun onFailure(code: Int, message: String?) {
                    NotificationsManager.showErrorNotification(code, message, context as Activity)
                }

            })
        }

        /**
         * The local device time is formatted with a fixed English locale, so the digits and the
         * 19-character pattern do not depend on the device language.
         */
        fun getCurrentStringDate(): String {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val date = Date()
            return dateFormat.format(date)
        }
    }

    /**
     * A row for a letter the user sent, showing the user's own name and avatar.
     */
    inner class SentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(letter: Letter) {
            itemView.nameLISentEditText.text = ownMaleProfile.firstName
            itemView.dateSentEditText.text = letter.formatedDate
            itemView.sentLetterTextView.text = letter.text
            val attachments = letter.attachments
            // The strip's layout manager and adapter are rebuilt on each bind because holders are
            // recycled between letters. Setting it to GONE otherwise keeps a recycled holder from
            // showing an earlier letter's attachments.
            if (attachments != null && !attachments.isEmpty()) {
                itemView.attachmentOutgoingRecyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                itemView.attachmentOutgoingRecyclerView.adapter = LetterAttachmentListAdapter(attachments)
                itemView.attachmentOutgoingRecyclerView.visibility = View.VISIBLE
            } else {
                itemView.attachmentOutgoingRecyclerView.visibility = View.GONE
            }

            Picasso.get().load(PhotoType.manSmall.url(ownMaleProfile.profilePhoto))
                    .placeholder(R.drawable.ic_man_placeholder)
                    .into(itemView.avatarSentInboxImageView, object : Callback{

                        // The image matrix needs the view's measured size, so it is computed on
                        // the next layout pass after Picasso loads the image.
                        override fun onSuccess() {
                            itemView.avatarSentInboxImageView.viewTreeObserver
                                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            // Scale the image to fill the view, centered horizontally and aligned to the top
                                            val width = itemView.avatarSentInboxImageView.measuredWidth
                                            val height = itemView.avatarSentInboxImageView.measuredHeight
                                            val drawable = itemView.avatarSentInboxImageView.drawable
                                            if (drawable != null) {
                                                val imageWidth = drawable.intrinsicWidth
                                                val imageHeight = drawable.intrinsicHeight
                                                // Worked example: a 100x100 view with a 200x100
                                                // image gives ratios 0.5 and 1.0 and a scale of 1.0.
                                                // The scaled image is 200 wide, so dx = (100 - 200)
                                                // / 2 = -50, which trims 50 px from each side. There
                                                // is no vertical shift.
                                                val widthRatio = width / imageWidth.toFloat()
                                                val heightRatio = height / imageHeight.toFloat()
                                                val scale = Math.max(widthRatio, heightRatio)
                                                val matrix = Matrix()
                                                matrix.setScale(scale, scale)
                                                val dx = (width - imageWidth * scale) / 2
                                                matrix.postTranslate(dx, 0F)
                                                itemView.avatarSentInboxImageView.imageMatrix = matrix
                                            }
                                            // The listener removes itself, so the matrix is
                                            // applied once per successful load and not on every
                                            // later layout.
                                            itemView.avatarSentInboxImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                        }
                                    })
                        }

                        // A failed load leaves the view without a custom matrix.
                        override fun onError(e: Exception?) {

                        }

                    })
        }
    }

    /**
     * A row for a letter received from the female profile. Its content depends on whether the
     * letter is payable.
     */
    inner class ReceivedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(letter: Letter) {
            itemView.nameReceivedEditText.text = femaleProfile.firstName
            itemView.dateReceivedEditText.text = letter.formatedDate
            itemView.receivedLetterTextView.text = letter.text
            // Payable letters show the read button and, further down, hide their attachments.
            // Letters that are not payable show text and attachments without the button.
            if (!letter.isPayable) {
                itemView.readLetterButton.visibility = View.GONE
            }
            else {
                itemView.readLetterButton.visibility = View.VISIBLE
            }
            // After readLetter the row is rebound, so the button and attachments reflect the
            // letter as it is stored after the call.
            itemView.readLetterButton.setOnClickListener {
                DataManager.getInstance(context).readLetter(letter.id, letter.correspondendId)
                notifyItemChanged(adapterPosition)
            }

            // Binding the row at position 0 for a letter that is not payable calls readLetter with
            // the extra true argument. This happens on every bind of that row.
            if (adapterPosition == 0 && !letter.isPayable) {
                DataManager.getInstance(context).readLetter(letter.id, letter.correspondendId, true)
            }

            val attachments = letter.attachments
            // Attachments are shown only when the letter has some and is not payable.
            if (attachments != null && !letter.isPayable && !attachments.isEmpty()) {
                itemView.attachmentIncomingRecyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                itemView.attachmentIncomingRecyclerView.adapter = LetterAttachmentListAdapter(attachments)
                itemView.attachmentIncomingRecyclerView.visibility = View.VISIBLE
            } else {
                itemView.attachmentIncomingRecyclerView.visibility = View.GONE
            }

            // Uses the same fill-and-top-align matrix as the sent row. For example, a 120x80 view
            // with a 60x60 image gives ratios 2.0 and 1.33, so the scale is 2.0 and dx is 0. The
            // image becomes 120x120, and the 40 px that do not fit are cut from the bottom.
            Picasso.get().load(PhotoType.womanSmall.url(femaleProfile.profilePhoto))
                    .placeholder(R.drawable.ic_lady_placeholder)
                    .into(itemView.avatarReceivedImageView, object : Callback {
                        override fun onSuccess() {
                            itemView.avatarReceivedImageView.viewTreeObserver
                                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            // Scale the image to fill the view, centered horizontally and aligned to the top
                                            val width = itemView.avatarReceivedImageView.measuredWidth
                                            val height = itemView.avatarReceivedImageView.measuredHeight
                                            val drawable = itemView.avatarReceivedImageView.drawable
                                            if (drawable != null) {
                                                val imageWidth = drawable.intrinsicWidth
                                                val imageHeight = drawable.intrinsicHeight
                                                val widthRatio = width / imageWidth.toFloat()
                                                val heightRatio = height / imageHeight.toFloat()
                                                val scale = Math.max(widthRatio, heightRatio)
                                                val matrix = Matrix()
                                                matrix.setScale(scale, scale)
                                                val dx = (width - imageWidth * scale) / 2
                                                matrix.postTranslate(dx, 0F)
                                                itemView.avatarReceivedImageView.imageMatrix = matrix
                                            }
                                            itemView.avatarReceivedImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                        }
                                    })
                        }

                        override fun onError(e: Exception?) {

                        }
                    })

            // Tapping the avatar opens ProfileActivity for this female profile, passing its id
            // under IntentVar.ID.
            itemView.avatarReceivedImageView.setOnClickListener {
                val intent = Intent(itemView.context, ProfileActivity::class.java)
                intent.putExtra(IntentVar.ID, femaleProfile.id)
                itemView.context.startActivity(intent)
            }
        }


    }

}
