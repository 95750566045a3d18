/*
 * Gives each photo category a base URL taken from ServerAPI.shared when the enum loads, and builds
 * URLs by appending a photo id.
 */
package net.zalriza.app.models

import io.realm.RealmList

import net.zalriza.app.core.network.ServerAPI

enum class PhotoType(val baseURL:String?){
    attachmentFull(ServerAPI.shared.attachmentFull),
    womanSmallProfile(ServerAPI.shared.womanPhotoProfileSmall),
    womanSmall(ServerAPI.shared.womanPhotoSmall),
    womanMedium(ServerAPI.shared.womanPhotoMedium),
    womanLarge(ServerAPI.shared.womanPhotoLarge),
    manSmall(ServerAPI.shared.manPhotoSmall),
    manMedium(ServerAPI.shared.manPhotoMedium),
    manLarge(ServerAPI.shared.manPhotoLarge);
    fun url(id: Int) = baseURL+id
    /**
     * A null id becomes -1, so the URL ends in -1.
     */
    fun url(id: Int?) = baseURL+(id?:-1)
    /**
     * A null list gives an empty list, not null.
     */
    fun urls(ids: RealmList<Int>?):List<String>{
        return ids?.map { url(it) }?:listOf()
    }
}
