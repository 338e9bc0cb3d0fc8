/*
 * Holds one selectable entry and converts it to and from a Parcel. writeToParcel and the private
 * Parcel constructor must keep the same field order, and each nullable Int or enum is preceded by
 * a 0/1 presence flag.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class SelectOption(
    val name: String,
    val description: String?,
    val iconResId: Int?,
    var state: SelectOptionState? = SelectOptionState.DEFAULT,
    val uuid: UUID = UUID.randomUUID()
) : Parcelable {
    /**
     * Each nullable field reads its flag first: for iconResId the ints 1 then 7 restore 7, while a
     * single 0 restores null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() != 0) SelectOptionState.valueOf(parcel.readString()!!) else null,
        parcel.readSerializable() as UUID
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(description)
        if (iconResId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(iconResId)
        }
        if (state == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(state?.name)
        }
        // The uuid is carried over rather than regenerated, so data-class equality survives a
        // parcel round trip.
        parcel.writeSerializable(uuid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SelectOption> {
            override fun createFromParcel(parcel: Parcel): SelectOption {
                return SelectOption(parcel)
            }

            override fun newArray(size: Int): Array<SelectOption?> {
                return arrayOfNulls(size)
            }
        }
    }
}
