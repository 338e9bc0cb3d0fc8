/*
 * Enumerates reader colors with fixed integer codes that are used both by serialize and
 * deserialize and by Parcelable transport, so the value written is the code rather than the enum
 * ordinal.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.os.Parcel
import android.os.Parcelable

enum class ReaderColor(private val color: Int) : Parcelable {
    Unknown(0),
    White(1),
    Black(2),
    Ocean(3);

    companion object CREATOR : Parcelable.Creator<ReaderColor> {
        @JvmStatic
        fun deserialize(color: Int): ReaderColor {
            // Linear search by code; a code with no matching color, such as 7, throws, including
            // when read from a Parcel.
            val ordinal = values().firstOrNull { it.color == color }
                    ?: throw RuntimeException("Unknown ordinal $color")
            return ordinal
        }

        override fun createFromParcel(parcel: Parcel): ReaderColor {
            return deserialize(parcel.readInt())
        }

        override fun newArray(size: Int): Array<ReaderColor?> {
            return arrayOfNulls(size)
        }
    }

    fun serialize() = color

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the same code createFromParcel reads back through deserialize.
        dest.writeInt(color)
    }

    override fun describeContents(): Int {
        return 0
    }

}
