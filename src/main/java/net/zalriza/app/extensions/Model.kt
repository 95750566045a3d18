/*
 * Extension functions and properties that turn the app's model objects into what the rest of the
 * app consumes: request maps for search criteria and profile edits, photo URLs, display strings,
 * server upload codes and chat cell identifiers. `getAge` is the one shared helper. It parses a
 * slash-separated birthday and backs both `age` properties, and `shortDescription` builds on that
 * age. Everything is stateless and reads only the receiver object and the current device date.
 */
package net.zalriza.app.extensions

import java.util.Calendar

import net.zalriza.app.core.MessageType
import net.zalriza.app.models.BriefUser
import net.zalriza.app.models.Criteria
import net.zalriza.app.models.Letter
import net.zalriza.app.models.PhotoItem
import net.zalriza.app.models.PhotoType
import net.zalriza.app.models.RealmBriefUser
import net.zalriza.app.models.RealmFemaleProfile
import net.zalriza.app.models.RealmOwnMaleProfile
import net.zalriza.app.models.SweetOrHotGirl
import net.zalriza.app.models.UploadType

/**
 * Builds the search filter map, adding a key only when its criterion actually narrows the search,
 * so defaults never reach the request.
 */
fun Criteria.map(): Map<String, Any> {
    val dict = mutableMapOf<String, Any>()

    // An empty name or ID is treated the same as no name filter.
    if (nameOrId != null && nameOrId != "") {
        dict["nameOrId"] = nameOrId!!
    }
    // "Any" is the neutral value for zodiac and English level and is left out.
    if (zodiac != null && zodiac != "Any") {
        dict["zodiac"] = zodiac!!
    }
    if (english != null && english != "Any") {
        dict["english"] = english!!
    }
    // Boolean filters are sent only when true; false and null are both omitted.
    if (isOnline == true) {
        dict["isOnline"] = isOnline!!
    }
    if (isStreaming == true) {
        dict["isStreaming"] = isStreaming!!
    }
    if (hasChildren == true) {
        dict["hasChildren"] = hasChildren!!
    }
    if (isFavorite == true) {
        dict["isFavorite"] = isFavorite!!
    }
    // The age keys are dropped only when the range is exactly 18 to 100, the full default range.
    // For example, 18 to 60 sends both keys, and 25 with a null max sends only minAge.
    if (minAge != null && minAge == 18) {
        if (maxAge != null && maxAge == 100) {
            return dict
        }
        if (minAge != null) {
            dict["minAge"] = minAge!!
        }
        if (maxAge != null) {
            dict["maxAge"] = maxAge!!
        }

        return dict
    } else {

        if (minAge != null) {
            dict["minAge"] = minAge!!
        }
        if (maxAge != null) {
            dict["maxAge"] = maxAge!!
        }

        return dict
    }
}

/**
 * Expects "year/month/day" with a 1-based month. An empty string gives 0. Fewer than three parts,
 * or non-numeric parts, throw.
 */
fun getAge(birthday: String): Int {
    var age = 0
    if (birthday != "") {
        val parts = birthday.split("/")
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, hence the month + 1 comparisons below.
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        age = year - parts[0].toInt()
        if (month + 1 < parts[1].toInt() || (month + 1 == parts[1].toInt() && day < parts[2].toInt())) {
            age-- // birthday not reached yet this year
        }
    }
    return age
}

/**
 * Collects the user-editable profile fields for an update request. Photo, email-notification and
 * Facebook flags are converted to strings, and the other values are passed as they are.
 */
fun RealmOwnMaleProfile.getMutableFieldsMap(): Map<String, Any> {
    val dct =
            mutableMapOf<String, Any>(
                    "profilePhoto" to profilePhoto.toString(),
                    "firstName" to firstName,
                    "occupation" to occupation,
                    "isChating" to isChating,
                    "isStreaming" to isStreaming,
                    "birthday" to birthday,
                    "country" to country,
                    "character" to character,
                    "emailNotifications" to emailNotifications.toString(),
                    "pushNotifications" to pushNotifications,
                    "isFacebookConnected" to isFacebookConnected.toString(),
                    "occupation" to occupation)

    // Photos are added as an array and only when the list exists.
    if (photos != null) {
        dct["photos"] = photos!!.toArray()
    }

    // An empty last name is left out rather than sent blank.
    if (lastName != "") {
        dct["lastName"] = lastName
    }

    return dct
}

// Photo

val RealmBriefUser.smallProfilePhoto: String
    get() = PhotoType.womanSmall.url(profilePhoto)


/**
 * Uses the large woman photo size for the brief user's profile photo ID.
 */
val BriefUser.largeProfilePhoto: String
    get() = PhotoType.womanLarge.url(profilePhoto)

// INFO: - SweetOrHotGirl

// MARK: - Photo
fun SweetOrHotGirl.getSweetOrHotGirlPhoto(): String = PhotoType.womanLarge.url(photoId)


// INFO: RealmBriefUser ---------------------------------------------------------------------------------------------------------

val RealmBriefUser.address: String
    // MARK: - Address
    get() {
        // With a city, spaces are stripped from the country, so "New Zealand" and "Auckland" give
        // "NewZealand, Auckland". Without a city, the result is the country alone, or "Unknown"
        // when it is null.
        return if (city != null) {
            "${country?.replace(" ", "")}, $city"
        } else country ?: "Unknown"

    }

/**
 * Returns 0 when the birthday is empty.
 */
val RealmBriefUser.age: Int
    get() = getAge(birthday)

val RealmFemaleProfile.age: Int
    get() = getAge(birthday)

val RealmFemaleProfile.shortDescription: String
    get() {
        // An age of 0 yields an empty description. This covers both a missing birthday and someone
        // under one year old.
        return if (age != 0) {
            "$age years, $city, $country"
        } else {
            ""
        }
    }

/**
 * Maps each upload type to the code string the server expects.
 */
val UploadType.value: String
    get() {
        return when (this) {
            UploadType.attachment -> "ORDINARY"
            UploadType.attachmentAdmin -> "ADMIN"
            UploadType.manPhoto -> "PHOTO_MAN"
        }
    }

/**
 * Maps each message type to the list cell identifier used to pick its layout.
 */
val MessageType.value: String
    get() {
        return when (this) {
            MessageType.typeOutgoing -> "outgoingCellId"
            MessageType.typeIncoming -> "incomingCellId"
            MessageType.typeSystem -> "systemCellId"
        }
    }

/**
 * The photo's own type chooses the URL size for its ID.
 */
val PhotoItem.photoURL: String
    get() {
        return type.url(id)
    }

/**
 * Drops the last three characters, so "12:30:45" becomes "12:30". Strings of three characters or
 * fewer are returned unchanged.
 */
val Letter.formatedDate: String get() {
    return if (sentDate.length > 3) {
        sentDate.substring(0, sentDate.length - 3)
    } else sentDate
}
