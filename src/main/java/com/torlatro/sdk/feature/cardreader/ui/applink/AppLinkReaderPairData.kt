/*
 * Holds the reader pairing details taken from an app link and carries them through Android
 * parcels. writeToParcel and createFromParcel must keep the same field order: code, color, model,
 * Bluetooth address, then pair type.
 */
package com.torlatro.sdk.feature.cardreader.ui.applink

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType

data class AppLinkReaderPairData(
    val code: String,
    val color: Int,
    val model: ReaderModel,
    val bluetoothAddress: String?,
    val directPairType: DirectPairType
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeInt(color)
        parcel.writeSerializable(model)
        parcel.writeString(bluetoothAddress)
        // The enum is stored by name and restored with valueOf, so a stored name that matches no
        // DirectPairType constant makes reading throw.
        parcel.writeString(directPairType.name)
    }

    companion object CREATOR : Parcelable.Creator<AppLinkReaderPairData> {
        override fun createFromParcel(parcel: Parcel): AppLinkReaderPairData {
            // Code and pair type must be present, since a null read for either throws here, while
            // a null Bluetooth address is kept as null.
            return AppLinkReaderPairData(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readSerializable() as ReaderModel,
                parcel.readString(),
                DirectPairType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<AppLinkReaderPairData?> {
            return arrayOfNulls(size)
        }
    }
}
