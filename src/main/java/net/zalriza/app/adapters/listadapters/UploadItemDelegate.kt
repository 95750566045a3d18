/*
 * Two callbacks for an implementer: showSourceSelectionView takes nothing, and OnItemRemove
 * receives a PhotoItem.
 */
package net.zalriza.app.adapters.listadapters

import net.zalriza.app.models.PhotoItem

public interface UploadItemDelegate {

    fun showSourceSelectionView()
    fun OnItemRemove(photo: PhotoItem)
}
