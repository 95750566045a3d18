/*
 * Keeps a short user profile as a Realm record, keyed by id, that can also be passed as an Android
 * Parcel. writeToParcel writes the fields in a fixed order. The parcel constructor, which CREATOR
 * calls, reads them back in that same order, so the two must always change together. The nullable
 * photo id is preceded by a flag saying whether it is present, and each boolean is stored as an
 * int.
 */
package net.zalriza.app.models

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RealmBriefUser(
        @PrimaryKey
        var id: Int = 0,
        var firstName: String = "",
        var birthday: String = "",
        var country: String? = null,
        var city: String? = null,
        var profilePhoto: Int? = null,
        var isChating: Boolean = false,
        var isOnline: Boolean = false,
        var isStreaming: Boolean = false,
        var isBlocked: Boolean = false,
        var isFavorite: Boolean = false,
        var isContact: Boolean = false): RealmObject(), Parcelable
{
    // Reads the fields in exactly the order writeToParcel writes them. The !! on firstName and
    // birthday throws if the parcel holds a null string there.
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            // a flag written before the photo id tells whether it is present
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(firstName)
        parcel.writeString(birthday)
        parcel.writeString(country)
        parcel.writeString(city)
        // Copied into a local because a mutable property cannot be smart-cast to Int.
        val photo = profilePhoto
        if (photo == null) {
            // A 0 flag is written with no id after it. A present photo writes 1 and then the id,
            // so photo 7 gives 1, 7.
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(photo)
        }
        // Each flag is written as 1 or 0, and the constructor turns it back into a boolean with !=
        // 0.
        parcel.writeInt(if (isChating) 1 else 0)
        parcel.writeInt(if (isOnline) 1 else 0)
        parcel.writeInt(if (isStreaming) 1 else 0)
        parcel.writeInt(if (isBlocked) 1 else 0)
        parcel.writeInt(if (isFavorite) 1 else 0)
        parcel.writeInt(if (isContact) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "RealmBriefUser(id=$id, firstName='$firstName', birthday='$birthday', country=$country, city=$city, profilePhoto=$profilePhoto, isChating=$isChating, isOnline=$isOnline, isStreaming=$isStreaming, isBlocked=$isBlocked, isFavorite=$isFavorite, isContact=$isContact)"
    }

    // Android looks up this object under the name CREATOR to rebuild instances from a parcel.
    companion object CREATOR : Parcelable.Creator<RealmBriefUser> {
        override fun createFromParcel(parcel: Parcel): RealmBriefUser {
            return RealmBriefUser(parcel)
        }

        override fun newArray(size: Int): Array<RealmBriefUser?> {
            // Returns an array with every slot null, for the caller to fill.
            return arrayOfNulls(size)
        }
    }
}
