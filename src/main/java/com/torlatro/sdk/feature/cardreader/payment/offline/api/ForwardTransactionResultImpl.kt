/*
 * Carries the result of a forwarded offline payment across Parcel boundaries. writeToParcel writes
 * the fields in a fixed order, and CREATOR.createFromParcel reads them back in that same order, so
 * any field that is added, removed or reordered must change in both places. The nullable gratuity
 * and approval values are written as sentinel numbers because they go out as primitives.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference

/**
 * Every property is a val set only through the constructor, either by createFromParcel or by a
 * mapper such as DeferredResponsePayload.toResult.
 */
class ForwardTransactionResultImpl(
    override val transactionId: String,
    override val amount: Long,
    override val gratuityAmount: Long?,
    override val cardType: String?,
    override val cardPaymentEntryMode: String?,
    override val cardholderVerificationMethod: String?,
    override val tsi: String?,
    override val tvr: String?,
    override val authorizationCode: String?,
    override val applicationName: String?,
    override val applicationIdentifier: String?,
    override val maskedPan: String?,
    override val reference: TransactionReference?,
    override val referenceNumber: String?,
    override val approved: Boolean?,
    override val localTransactionId: String?,
) : Transaction.ForwardResultPayload {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // transactionId is written first because createFromParcel reads it first and returns null
        // when it is missing.
        dest.writeString(transactionId)
        dest.writeLong(amount)
        // -1 marks a missing gratuity amount
        dest.writeLong(gratuityAmount ?: -1L)
        dest.writeString(cardType)
        dest.writeString(cardPaymentEntryMode)
        dest.writeString(cardholderVerificationMethod)
        dest.writeString(tsi)
        dest.writeString(tvr)
        dest.writeString(authorizationCode)
        dest.writeString(applicationName)
        dest.writeString(applicationIdentifier)
        dest.writeString(maskedPan)
        // The reference is written together with its class name so the reader can rebuild it, and
        // a null reference reads back as null.
        dest.writeParcelable(reference, flags)
        dest.writeString(referenceNumber)
        // -1 = unknown, 1 = approved, 0 = declined
        dest.writeInt(
            when (approved) {
                null -> -1
                true -> 1
                false -> 0
            }
        )
        // localTransactionId is written last and read last, which keeps the two sides aligned.
        dest.writeString(localTransactionId)
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<ForwardTransactionResultImpl> {
        override fun createFromParcel(source: Parcel?): ForwardTransactionResultImpl? {
            // If the source is null, or it holds a null string where transactionId should be, the
            // method returns null instead of a result.
            val transactionId = source?.readString() ?: return null
            // Arguments are read in exactly the write order, and the -1 gratuity sentinel turns
            // back into null.
            return ForwardTransactionResultImpl(
                transactionId,
                source.readLong(),
                source.readLong().let { if (it == -1L) null else it },
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readParcelable<TransactionReference>(Transaction::class.java.classLoader),
                source.readString(),
                when (source.readInt()) {
                    -1 -> null
                    // Only -1 maps to null and only 1 maps to true, so 0 or any other value, such
                    // as 2, becomes false.
                    1 -> true
                    else -> false
                },
                source.readString(),
            )
        }

        /**
         * Returns an array of size null slots for the framework to fill.
         */
        override fun newArray(size: Int): Array<ForwardTransactionResultImpl?> = arrayOfNulls(size)
    }
}
