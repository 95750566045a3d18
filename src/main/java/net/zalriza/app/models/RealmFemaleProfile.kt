package net.zalriza.app.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Full profile of a lady. isBlocked is a local flag; the descriptive fields are shown as they come.
 */
open class RealmFemaleProfile(
        @PrimaryKey
        var id: Int = 0,
        var firstName: String = "",
        var birthday: String = "",
        var country: String? = null,
        var city: String? = null,
        var profilePhoto: Int? = null,
        var photos: RealmList<Int>? = RealmList(),
        var isChating: Boolean = false,
        var isOnline: Boolean = false,
        var isStreaming: Boolean = false,
        var isBlocked: Boolean = false,
        var isFavorite: Boolean = false,
        var occupation: String? = null,
        var weight: String? = null,
        var height: String? = null,
        var eyeColor: String? = null,
        var hairColor: String? = null,
        var education: String? = null,
        var maritalStatus: String? = null,
        var smoking: String? = null,
        var children: String? = null,
        var drinking: String? = null,
        var english: String? = null,
        var otherLanguages: String? = null,
        var interests: String? = null,
        var character: String? = null): RealmObject()
