/*
 * Holds what one refund request needs (its id, amount, the card payment being refunded and a
 * reference) and can be passed between Android components as a Parcelable. Builder fills in
 * defaults and creates the id. writeToParcel and the parcel constructor must keep the same field
 * order.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import java.util.UUID

data class RefundInfo(
    val id: UUID,
    val amount: Long,
    val cardPayment: CardPaymentPayload,
    val reference: TransactionReference
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them; a missing string or object throws
     * IllegalArgumentException instead of building a partial RefundInfo.
     */
    constructor(parcel: Parcel) : this(
        UUID.fromString(parcel.readString() ?: throw IllegalArgumentException("Broken parcel")),
        parcel.readLong(),
        parcel.readParcelable(CardPaymentPayload::class.java.classLoader)
            ?: throw IllegalArgumentException("Broken parcel"),
        parcel.readParcelable(TransactionReference::class.java.classLoader)
            ?: throw IllegalArgumentException("Broken parcel")
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id.toString())
        parcel.writeLong(amount)
        parcel.writeParcelable(cardPayment, flags)
        parcel.writeParcelable(reference, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RefundInfo> {
        override fun createFromParcel(parcel: Parcel?): RefundInfo? {
            if (parcel == null) {
                return null
            }
            return RefundInfo(parcel)
        }

        override fun newArray(size: Int): Array<RefundInfo?> {
            return arrayOfNulls(size)
        }
    }

    class Builder internal constructor(
        private val cardPayment: CardPaymentPayload
    ) {

        private var amount: Long? =
            null

        private var reference: TransactionReference? =
            null

        fun amount(value: Long): Builder {
            amount = value
            return this
        }

        fun build(): RefundInfo {

            // Without an explicit amount the refund covers the whole card payment: for example, a
            // payment of 1500 with no amount() call gives a refund of 1500.
            val _amount: Long = amount ?: cardPayment.amount

            val reference: TransactionReference = reference
                ?: throw IllegalArgumentException("Transaction reference must be specified")

            // Each build draws a fresh random id, so two builds from the same builder give two
            // distinct refunds.
            return RefundInfo(
                UUID.randomUUID(),
                _amount,
                cardPayment,
                reference
            )
        }

        fun reference(value: TransactionReference): Builder {
            reference = value
            return this
        }
    }

}
