/*
 * Carries one looked-up card payment between components as a hand-written Parcelable. The write
 * and read sides must list the fields in the same order, because the parcel holds no names, only
 * values in sequence. A payment first arrives with refundable false and gets its real flag only
 * from the later refundable check.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import java.util.Currency
import java.util.Date

/**
 * A card payment found by its API reference. [transactionId] is the card payment's UUID, the id a
 * refund names; [refundable] is what the backend's refundable check answered (false until then).
 */
data class CardPaymentPayload(
    val referenceId: String,
    val transactionId: String,
    val amount: Long,
    val currency: Currency,
    val date: Date?,
    val cardType: String?,
    val cardLastDigits: String?,
    val refundable: Boolean = false
) : Parcelable {

    fun isRefundable(): Boolean = refundable

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(referenceId)
        dest.writeString(transactionId)
        dest.writeLong(amount)
        // The currency travels as its ISO code and is rebuilt with Currency.getInstance on the
        // read side.
        dest.writeString(currency.currencyCode)
        // A null date is written as -1 and read back as null.
        dest.writeLong(date?.time ?: -1L)
        dest.writeString(cardType)
        dest.writeString(cardLastDigits)
        // The flag is written as 1 or 0, and on reading only 1 counts as true.
        dest.writeInt(if (refundable) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CardPaymentPayload> {
        /**
         * Reads in exactly the write order; a null referenceId or transactionId comes back as an
         * empty string, while the card fields stay nullable.
         */
        override fun createFromParcel(source: Parcel): CardPaymentPayload = CardPaymentPayload(
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            source.readLong(),
            Currency.getInstance(source.readString()),
            source.readLong().takeIf { it != -1L }?.let(::Date),
            source.readString(),
            source.readString(),
            source.readInt() == 1
        )

        override fun newArray(size: Int): Array<CardPaymentPayload?> = arrayOfNulls(size)
    }
}
