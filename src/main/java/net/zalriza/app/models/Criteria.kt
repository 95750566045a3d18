/*
 * Holds optional search filters and passes them between Android components as a Parcelable. Every
 * filter is nullable, so an unset filter stays distinct from false or zero. Each nullable number
 * or flag is written as a presence int, followed by its value only when it is present. Strings are
 * written directly. createFromParcel must read the fields in exactly the order writeToParcel
 * writes them.
 */
package net.zalriza.app.models

import android.os.Parcel
import android.os.Parcelable

class Criteria(val nameOrId: String? = null, val minAge: Int? = null,
               val maxAge: Int? = null, val zodiac: String? = null,
               val english: String? = null,
               val isOnline: Boolean? = null, val isStreaming: Boolean? = null,
               val hasChildren: Boolean? = null, val isFavorite: Boolean? = null,
               val isContact: Boolean? = null) : Parcelable {


    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Criteria> = object : Parcelable.Creator<Criteria> {
            // Arguments are evaluated left to right, so each presence int is read before its
            // value, and the value is read only when the presence int was nonzero. Boolean values
            // then map 1 to true and 0 to false.
            override fun createFromParcel(parcel: Parcel) = Criteria(parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(), parcel.readString(), parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0)

            override fun newArray(size: Int): Array<Criteria?> = arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        return "$nameOrId, $minAge, $maxAge, $zodiac, $english, $isOnline, $isStreaming, $hasChildren, $isFavorite"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.nameOrId)
        // A minAge of 18 is written as 1, 18. A null minAge is written as a single 0, which the
        // reader turns back into null without reading a value.
        if (this.minAge == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(this.minAge)
        }
        if (this.maxAge == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(this.maxAge)
        }
        out.writeString(this.zodiac)
        out.writeString(this.english)
        // A false isOnline is written as 1, 0, so it comes back as false rather than null.
        if (this.isOnline == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(if (this.isOnline) 1 else 0)
        }
        if (this.isStreaming == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(if (this.isStreaming) 1 else 0)
        }
        if (this.hasChildren == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(if (this.hasChildren) 1 else 0)
        }
        if (this.isFavorite == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(if (this.isFavorite) 1 else 0)
        }
        if (this.isContact == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(if (this.isContact) 1 else 0)
        }
    }
}
