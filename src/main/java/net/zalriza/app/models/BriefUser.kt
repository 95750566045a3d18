/*
 * Holds a short user summary that can pass between Android components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order, so a
 * change to one needs the same change to the other.
 */
package net.zalriza.app.models

import android.os.Parcel
import android.os.Parcelable

open class BriefUser(val id: Int, val firstName: String, val birthday: String,
                val country: String?, val city: String?,
                val profilePhoto: Int?,
                val isOnline: Boolean, val isStreaming: Boolean, val isFavorite: Boolean) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<BriefUser> = object : Parcelable.Creator<BriefUser> {
            // Reads the fields in the order writeToParcel wrote them. The nullable photo is a flag
            // int, followed by a value only when the flag is nonzero: flag 1 then 42 gives
            // profilePhoto 42, and flag 0 gives null.
            override fun createFromParcel(parcel: Parcel) = BriefUser(parcel.readInt(), parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readString(), if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0)

            override fun newArray(size: Int): Array<BriefUser?> = arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        return "BriefUser(id=$id, firstName='$firstName', birthday='$birthday', country=$country, city=$city, profilePhoto=$profilePhoto, isOnline=$isOnline, isStreaming=$isStreaming, isFavorite=$isFavorite)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(this.id)
        out.writeString(this.firstName)
        out.writeString(this.birthday)
        out.writeString(this.country)
        out.writeString(this.city)
        if (this.profilePhoto == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(this.profilePhoto)
        }

        // Booleans travel as ints, with 1 for true and 0 for false, and are read back as != 0.
        out.writeInt(if (this.isOnline) 1 else 0)
        out.writeInt(if (this.isStreaming) 1 else 0)
        out.writeInt(if (this.isFavorite) 1 else 0)
    }
}
