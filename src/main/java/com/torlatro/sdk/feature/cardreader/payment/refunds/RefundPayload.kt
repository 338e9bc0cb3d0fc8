/*
 * Parcelable record of a completed refund, written and read by hand. Both sides use the same
 * order: the two amounts as longs, then the card payment UUID, the card type and the masked PAN.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable

/**
 * A completed refund: the refunded card payment's amount, the amount refunded (positive) and the
 * card payment it was taken from.
 */
data class RefundPayload(
    val originalAmount: Long,
    val refundAmount: Long,
    val cardPaymentUuid: String,
    val cardType: String?,
    val maskedPan: String?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(originalAmount)
        dest.writeLong(refundAmount)
        dest.writeString(cardPaymentUuid)
        dest.writeString(cardType)
        dest.writeString(maskedPan)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RefundPayload> {
        /**
         * Reads in the write order; a null UUID comes back empty, while card type and masked PAN
         * stay nullable.
         */
        override fun createFromParcel(source: Parcel): RefundPayload = RefundPayload(
            source.readLong(), source.readLong(), source.readString().orEmpty(), source.readString(), source.readString()
        )

        override fun newArray(size: Int): Array<RefundPayload?> = arrayOfNulls(size)
    }
}
