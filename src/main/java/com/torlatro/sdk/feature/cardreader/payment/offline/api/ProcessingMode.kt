/*
 * Lists the payment processing modes and makes them parcelable by writing the constant's name
 * rather than trackName, so renaming a constant changes what is written to the Parcel.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import android.os.Parcel
import android.os.Parcelable

enum class ProcessingMode(val trackName: String): Parcelable {

    ONLINE("Online"),
    OFFLINE("Offline"),
    AUTO("Auto");

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.name)
    }

    class Creator : Parcelable.Creator<ProcessingMode> {
        override fun createFromParcel(parcel: Parcel): ProcessingMode {
            // A null string throws at the !! operator, and a name with no matching constant makes
            // valueOf throw IllegalArgumentException.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ProcessingMode?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ProcessingMode> = Creator()
    }
}
