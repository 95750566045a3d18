/*
 * Edits the profile's photo set, starting from the photo ids passed in the intent. photoList holds
 * the current ids: initAdapter seeds it, a successful upload appends to it, and OnItemRemove
 * removes from it. Picked files arrive through onImportFile, are shown as loading items in the
 * adapter and uploaded. editProfilePhoto waits until no item is uploading, writes photoList into
 * the own profile with the first id as profile photo, and sends it to the server. It then either
 * saves the profile locally or restores the backup taken before the change.
 */
package net.zalriza.app.activities

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager
import java.io.File
import kotlinx.android.synthetic.main.activity_edit_photo.*
import net.zalriza.app.R
import net.zalriza.app.adapters.listadapters.EditPhotoListAdapter
import net.zalriza.app.adapters.listadapters.UploadItemDelegate
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.base.UploadAcitivity
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.network.UploadCallback
import net.zalriza.app.models.PhotoItem
import net.zalriza.app.models.RealmOwnMaleProfile
import net.zalriza.app.models.UploadType
import net.zalriza.app.utils.FilePath

class EditPhotoActivity : UploadAcitivity(), UploadItemDelegate {

    private var menuItem : MenuItem? = null

    private val PICK_IMAGE = 100

    /**
     * Ordered photo ids to save; the first one becomes the profile photo.
     */
    val photoList: MutableList<Int> = mutableListOf()
    /**
     * Snapshot taken by startOwnProfileEditing, handed back to cancelOwnProfileEditing on failure
     * or to saveOwnProfile on success.
     */
    private var profileBackup: RealmOwnMaleProfile? = null

    private val activeUploadList: MutableList<Int> = mutableListOf()

    /**
     * Assigned in initAdapter from the intent's photo ids, which must run before initRecyclerView
     * attaches it.
     */
    lateinit var adapter: EditPhotoListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_photo)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_edit_photo))

        supportActionBar?.title = "Update Photos"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initAdapter()
        initRecyclerView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.onBackPressed()
        } else if (item.itemId == R.id.menu_save) {
            editProfilePhoto()
        }
        // After handling home or save, the item still goes on to the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edit_photo, menu)
        menuItem = menu?.findItem(R.id.menu_save)
        return true
    }

    override fun onImportFile(uri: Uri) {
        // A null path and a file that is not PNG or JPG each end with a toast and no upload.
        val type = contentResolver.getType(uri)
        val path = FilePath.getPath(this, uri)
        println("$type $uri $path")
        if (path != null) {
            val file = File(path)
            if (!FilePath.isFilePngOrJPG(file)) {
                NotificationsManager.showToast("This file format is not supported.\nOnly PNG and JPG formats are allowed", this)
                return
            }
            setImage(uri, file)
        } else {
            NotificationsManager.showToast("Uploading photo error", this)
        }
    }

    private fun setImage(uri: Uri, file: File) {
        val path = FilePath.getPath(this, uri)
        // The adapter returns the item now holding the URI; it is marked loading and redrawn
        // before the upload starts, and the callbacks in uploadImage clear the flag.
        val photoItem = adapter.setImageURI(uri)
        photoItem.isLoading = true
        adapter.notifyDataSetChanged()
        adapter.addNewPhotoItemIfNeeded()
        uploadImage(file, photoItem)
    }

    /**
     * Sends the profile edit request and then saves the own profile
     */
    private fun editProfilePhoto() {
        // Saving does nothing while the adapter reports an item still uploading, so no pending id
        // is missed.
        if (adapter.isItemUploading()) return
        val ownProfile: RealmOwnMaleProfile = DataManager.getInstance().getOwnProfile()
        if (photoList.size == 0) {
            NotificationsManager.showToast("Photo list is empty", this)
        } else {
            // The backup is taken before the own profile is changed below, so a failed request can
            // restore it.
            profileBackup = DataManager.getInstance().startOwnProfileEditing()
            ownProfile.photos?.clear()
            ownProfile.photos?.addAll(photoList)
            // For example, photoList [12, 7] sets photos to 12 and 7 and the profile photo to 12.
            ownProfile.profilePhoto = photoList[0]
            ServerAPI.shared.editProfile(ownProfile, object : APICallback<Any?>{
                override fun onFailure(code: Int, message: String?) {
                    // On failure only the backup is restored; the screen stays open and shows no
                    // message here.
                    DataManager.getInstance().cancelOwnProfileEditing(profileBackup)
                }

                override fun onSuccess(data: Any?) {
                    DataManager.getInstance(this@EditPhotoActivity)
                        .saveOwnProfile(ownProfile, profileBackup)
                    finish()
                }
            })
        }
    }

    private fun initAdapter() {
        // Without this extra the method returns early and leaves adapter unassigned.
        val photoIds = intent.getIntegerArrayListExtra(IntentVar.PHOTO_IDS) ?: return
        photoList.addAll(photoIds)
        // photoList and the adapter start from the same ids; after that, photoList follows uploads
        // and removals on its own.
        adapter = EditPhotoListAdapter(photoIds)
        adapter.delegate = this

    }

    private fun initRecyclerView() {
        // Vertical grid with three spans for the photo tiles.
        val spannedGridLayoutManager = SpannedGridLayoutManager(
            orientation = SpannedGridLayoutManager.Orientation.VERTICAL,
            spans = 3
        )

        rvPhotos.adapter = adapter
        rvPhotos.layoutManager = spannedGridLayoutManager
        rvPhotos.addItemDecoration(SpaceItemDecorator(0, 0, 10, 10))
    }

    override fun OnItemRemove(photo: PhotoItem) {
        // Removes by the photo's id value, not by position.
        photoList.remove(photo.id)
        for (value in photoList) {
            Log.d("Result", value.toString())
        }
    }

    private fun uploadImage(file: File, photoItem: PhotoItem) {
        // Records the adapter's item count at the moment the upload starts.
        val index  = adapter.itemCount
        activeUploadList.add(index)
        ServerAPI.shared.uploadImage(
            UploadType.manPhoto,
            file,
            object : UploadCallback(this@EditPhotoActivity) {
                override fun onFailure(code: Int, message: String?) {
                    // On failure the item stays in the adapter with loading cleared, and no id is
                    // added to photoList.
                    photoItem.isLoading = false
                    adapter.notifyDataSetChanged()
                    NotificationsManager.showErrorNotification(code, message, this@EditPhotoActivity)
                }

                override fun onSuccess(photoId: Int) {
                    // Ids are appended as uploads finish, so the order of completion decides their
                    // place in the saved photos.
                    photoList.add(photoId)
                    photoItem.id = photoId
                    photoItem.isLoading = false
                    adapter.notifyDataSetChanged()
                }
            }
        )
    }

    override fun showSourceSelectionView() {
        // The adapter's request to pick a source is answered with the photo dialog from
        // UploadAcitivity.
        showPhotoDialog()
    }
}
