/*
 * Stores the optional payee pricing tier id and makes it Parcelable. writeToParcel writes that one
 * nullable string and the Parcel constructor reads it back, so the two must stay in step. CREATOR
 * returns null for a null parcel.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

data class ReaderPaymentPropertiesImpl(
    override val payeePricingTierId: String? = null
): ReaderPaymentProperties() {

    constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(payeePricingTierId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ReaderPaymentPropertiesImpl> {
        override fun createFromParcel(parcel: Parcel?): ReaderPaymentPropertiesImpl? =
            parcel?.let { ReaderPaymentPropertiesImpl(it) }

        override fun newArray(size: Int): Array<ReaderPaymentPropertiesImpl?> = arrayOfNulls(size)
    }
}
