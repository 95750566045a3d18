/*
 * Shows a chosen profile picture with a remove button and passes import and remove clicks to
 * callbacks given by the host. newInstance stores both callbacks through the setters. onCreateView
 * then binds the views and wires the clicks, so setPhoto and the remove button work only after the
 * view exists. setPhoto resolves the uri to a file, accepts only PNG or JPG, and reveals the
 * picture and the remove button. Removing clears the uri and hides both again.
 */
package net.zalriza.app.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File
import net.zalriza.app.R
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.utils.FilePath

class ProfilePhotoFragment : Fragment() {

    companion object {
        fun newInstance(onImportPhotoClick: () -> Unit,
                        onRemovePhotoClick: () -> Unit): ProfilePhotoFragment {
            return ProfilePhotoFragment().apply {
                setAvatarClick(onImportPhotoClick)
                setRemovePhotoClick(onRemovePhotoClick)
            }
        }
    }

    private var photo: RoundedImageView? = null
    private lateinit var removeButton: ImageView
    private lateinit var photoTitle: ImageView

    private var onImportPhoto: (() -> Unit)? = null
    /**
     * Lateinit, so it must be set through setRemovePhotoClick before the remove button is clicked,
     * or reading it throws.
     */
    private lateinit var onRemovePhoto: () -> Unit
    private var uri: Uri? = null

    /**
     * Can be called before or after the view exists, because the title click reads the field each
     * time it fires.
     */
    fun setAvatarClick(onImportPhotoClick: () -> Unit) {
        this.onImportPhoto = onImportPhotoClick
    }

    fun setRemovePhotoClick(onRemovePhotoClick: () -> Unit) {
        this.onRemovePhoto = onRemovePhotoClick
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_add_photo, container, false)
        photoTitle = v.findViewById(R.id.photo_title)
        photoTitle.setOnClickListener { _ ->
            onImportPhoto?.invoke()
        }
        photo = v.findViewById(R.id.photo)
        removeButton = v.findViewById(R.id.remove)
        // The host callback runs first, then the local state is cleared and the picture and button
        // are hidden.
        removeButton.setOnClickListener { _ ->
            onRemovePhoto.invoke()
            removePhoto()
        }
        return v
    }

    private fun removePhoto() {
        uri = null
        removeButton.visibility = View.GONE
        photo?.visibility = View.GONE
    }

    /**
     * Returns null when FilePath cannot resolve a path for the uri; setPhoto then returns false
     * without any toast.
     */
    private fun createFileFromUri(uri: Uri): File? {
        return FilePath.getPath(requireActivity(), uri)?.let {
            File(it)
        }
    }

    /**
     * The uri is stored before checks, so it stays set even when the file is unresolved or
     * rejected. Returns whether the picture was accepted.
     */
    fun setPhoto(uri: Uri): Boolean {
        this.uri = uri
        val file: File = createFileFromUri(uri) ?: return false
        if (!FilePath.isFilePngOrJPG(file)){
            NotificationsManager.showToast("This file format is not supported.\nOnly PNG and JPG formats are allowed", requireActivity())
            return false
        }

        // Safe call because photo is nullable; removeButton below is lateinit, so setPhoto must
        // not run before onCreateView.
        photo?.apply {
            setImageURI(uri)
            visibility = View.VISIBLE
        }

        removeButton.visibility = View.VISIBLE
        return true
    }
}
