/*
 * Lets the user write a subject and message, attach up to two gallery images, and send them to the
 * server. Picking an image runs from showGallery, through a permission check when needed, to
 * startGallery; onActivityResult then checks the file, adds a photo item to the adapter and starts
 * its upload. Uploads share liveUploadCount and attachmentList: the count blocks sendMessage while
 * any upload is pending, and the list holds the server ids that get sent. The adapter calls
 * OnItemRemove when the user removes a thumbnail, which drops that id and brings back the add
 * button.
 */
package net.zalriza.app.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.android.synthetic.main.activity_contact_us.*
import net.zalriza.app.R
import net.zalriza.app.adapters.listadapters.LetterPhotoListAdapter
import net.zalriza.app.adapters.listadapters.UploadItemDelegate
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.network.UploadCallback
import net.zalriza.app.extensions.setPresent
import net.zalriza.app.extensions.setVisible
import net.zalriza.app.models.PhotoItem
import net.zalriza.app.models.ResponseCode
import net.zalriza.app.models.UploadType
import net.zalriza.app.utils.FilePath

class ContactUsActivity : AppCompatActivity(), UploadItemDelegate {

    private lateinit var subjectET: EditText
    private lateinit var messageET: EditText
    /**
     * Holds the attachment thumbnails; initRecyclerView sets this activity as its delegate and its
     * maxElements to 2.
     */
    val attachmentAdapter = LetterPhotoListAdapter()
    private var attachmentCount = 0
    private var menuItem: MenuItem? = null
    private var firstUri: Uri? = null
    private var secondUri: Uri? = null
    /**
     * Counts uploads that have started but not finished; each upload callback decrements it once.
     */
    private var liveUploadCount = 0
    /**
     * Request code shared by the permission request and the gallery pick, so both result callbacks
     * match on it.
     */
    private val PICK_IMAGE = 100
    /**
     * Server ids of uploaded attachments, sent with the message; filled on upload success and
     * pruned in OnItemRemove.
     */
    val attachmentList = mutableListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        initRecyclerView()

        subjectET = findViewById(R.id.subject_et)
        messageET = findViewById(R.id.message_et)


        setSupportActionBar(findViewById(R.id.contact_us_toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Contacts"

        findViewById<ImageView>(R.id.addAttachmentButton).setOnClickListener {
            showGallery()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Both checks are plain ifs and the method returns true for every item, so all menu
        // selections are consumed here.
        if (id == android.R.id.home) finish()
        if (id == R.id.action_send) sendMessage()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_contact_us, menu)
        menuItem = menu?.findItem(R.id.action_send)
        return true
    }

    private fun initRecyclerView() {
        attachmentAdapter.delegate = this
        attachmentAdapter.maxElements = 2
        contactUsAttachmentList.adapter = attachmentAdapter
        contactUsAttachmentList.layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    }

    override fun showSourceSelectionView() {
    }

    private fun addNewPhoto(data: Uri): PhotoItem {
        attachmentAdapter.addNewPhotoItemIfNeeded()
        // The adapter returns the item that now holds the URI; uploadPhoto marks that same item as
        // loading and later gives it the server id.
        val photoItem = attachmentAdapter.setImageURI(data)
        // Once the adapter reports the list is full, the add button is hidden; OnItemRemove shows
        // it again.
        if (attachmentAdapter.isListFilled()) {
            addAttachmentButton.setVisible(false)
        }
        return photoItem
    }

    private fun startGallery() {
        val gallery = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(gallery, PICK_IMAGE)
    }

    private fun showGallery() {
        // Runtime permission requests exist only from API 23 (M); on older versions the gallery
        // opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                val permissions = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                requestPermissions(permissions, PICK_IMAGE)
            } else {
                startGallery()
            }
        } else {
            startGallery()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PICK_IMAGE -> {
                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startGallery()
                } else {
                    NotificationsManager.showToast("Permission denied", this)
                }
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks or a missing result intent end here without changing the attachment
        // list.
        if (data == null || resultCode != RESULT_OK) return
        if (requestCode == PICK_IMAGE) {
            // This runs before the URI and format checks, so the list replaces the title even when
            // the pick is then rejected.
            enableRecyclerView(true)
            val uri: Uri = data.data ?: return
            // A URI with no resolvable file path is dropped silently, without a toast.
            val path = FilePath.getPath(this, uri) ?: return
            val file = File(path)
            if (!FilePath.isFilePngOrJPG(file)) {
                NotificationsManager.showToast(
                    "This file format is not supported.\nOnly PNG and JPG formats are allowed",
                    this
                )
                return
            }
            // The item joins the adapter before the upload starts, so its thumbnail shows the
            // loading state throughout the upload.
            val photoItem = addNewPhoto(uri)
            uploadPhoto(file, photoItem)
        }
    }

    private fun enableRecyclerView(enable: Boolean) {
        // The title and the list are shown alternately: true presents the list and not the title,
        // false the reverse.
        attachTitleTextView.setPresent(!enable)
        contactUsAttachmentList.setPresent(enable)
    }

    /**
     * On failure the item is removed from the adapter. On success the server id is stored on the
     * item and appended to attachmentList, unless the item was removed while it uploaded.
     */
    private fun uploadPhoto(file: File, photoItem: PhotoItem) {
        // The loading flag and the counter are set before the request is made, so sendMessage is
        // blocked from this point on.
        photoItem.isLoading = true
        attachmentAdapter.notifyDataSetChanged()
        liveUploadCount++
        ServerAPI.shared.uploadImage(UploadType.attachmentAdmin, file, object :
            UploadCallback(this) {
            override fun onFailure(code: Int, message: String?) {
                liveUploadCount--
                attachmentAdapter.deleteItem(photoItem)
                NotificationsManager.showErrorNotification(code, message, this@ContactUsActivity)
            }

            override fun onSuccess(photoId: Int) {
                liveUploadCount--
                photoItem.id = photoId
                photoItem.isLoading = false
                attachmentAdapter.notifyDataSetChanged()
                if (photoId in attachmentAdapter.getIdList()) attachmentList.add(photoId)
            }
        })

    }


    fun sendMessage() {
        // Returns silently while any upload is pending, so the message is never sent before every
        // attachment id is known.
        if (liveUploadCount != 0) return
        val subject = subjectET.text.toString()
        val message = messageET.text.toString()

        // Only exactly empty fields are rejected; a subject or message of only spaces passes this
        // check.
        if (subject == "" || message == "") {
            NotificationsManager.showToast(ResponseCode.customError.code, "Fill in all fields", this)
            return
        }

        ServerAPI.shared.contactAdministration(
            subject,
            message,
            attachmentList.toTypedArray(),
            object : APICallback<Any> {
                override fun onFailure(code: Int, message: String?) {
                    NotificationsManager.showErrorNotification(code, message, this@ContactUsActivity)
                }

                override fun onSuccess(data: Any?) {
                    // The screen closes only on success; on failure the typed text and attachments
                    // stay for another try.
                    finish()
                }
            })
    }

    /**
     * Removing any item frees a slot, so the add button returns, and its photo is no longer sent.
     * The title returns only when no items remain.
     */
    override fun OnItemRemove(photo: PhotoItem) {
        // Removes by value, the photo's id, not by position; an id that is not in the list, such
        // as one whose upload failed, leaves the list unchanged.
        attachmentList.remove(photo.id)
        addAttachmentButton.setVisible(true)
        if (attachmentAdapter.itemCount == 0) attachTitleTextView.setVisible(true)
    }


}
