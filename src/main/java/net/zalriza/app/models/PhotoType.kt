package net.zalriza.app.models

import io.realm.RealmList

import net.zalriza.app.core.network.ServerAPI

/**
 * Base URLs are read once at enum initialization, so later ServerAPI changes are not picked up.
 */
enum class PhotoType(val baseURL:String?){
    attachmentFull(ServerAPI.Shared.shared.attachmentFull),
    womanSmallProfile(ServerAPI.Shared.shared.womanPhotoProfileSmall),
    womanSmall(ServerAPI.Shared.shared.womanPhotoSmall),
    womanMedium(ServerAPI.Shared.shared.womanPhotoMedium),
    womanLarge(ServerAPI.Shared.shared.womanPhotoLarge),
    manSmall(ServerAPI.Shared.shared.manPhotoSmall),
    manMedium(ServerAPI.Shared.shared.manPhotoMedium),
    manLarge(ServerAPI.Shared.shared.manPhotoLarge);
    fun url(id: Int) = baseURL+id
    /**
     * A null id is sent as -1.
     */
    fun url(id: Int?) = baseURL+(id?:-1)
    fun urls(ids: RealmList<Int>?):List<String>{
        return ids?.map { url(it) }?:listOf()
    }
}
