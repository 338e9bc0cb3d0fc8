/*
 * Carries the card-reader result details of a payment and moves them across Android Parcels.
 * writeToParcel writes every field in a fixed sequence, and CREATOR.createFromParcel reads them
 * back in that same sequence, so the two lists must change together. A field added, removed or
 * reordered in only one of them shifts every value read after it. Each nullable Boolean is written
 * as a presence int followed by a value int.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.Amount

data class PayPalTransactionResultPayloadImpl(
    override val amount: Amount?,
    override val applicationIdentifier: String?,
    override val applicationName: String?,
    override val authorizationCode: String?,
    override val cardType: String?,
    override val cardLastDigits: String?,
    override val cardholderVerificationMethod: String?,
    override val cardPaymentEntryMode: String?,
    override val maskedPan: String?,
    override val tsi: String?,
    override val tvr: String?,
    override val authorizationAdjustmentEligibility: Boolean?,
    override val maximumCaptureThreshold: Amount?,
    override val isOffline: Boolean?,
    override val postOnlineAuthError: String?
) : Transaction.PayPalResultPayload {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PayPalTransactionResultPayloadImpl> {
            override fun createFromParcel(parcel: Parcel) = PayPalTransactionResultPayloadImpl(
                amount = parcel.readParcelable<Amount>(PayPalTransactionResultPayloadImpl::class.java.classLoader),
                applicationIdentifier =  parcel.readString(),
                applicationName =  parcel.readString(),
                authorizationCode = parcel.readString(),
                cardType = parcel.readString(),
                cardLastDigits = parcel.readString(),
                cardholderVerificationMethod = parcel.readString(),
                cardPaymentEntryMode = parcel.readString(),
                maskedPan = parcel.readString(),
                tsi = parcel.readString(),
                tvr = parcel.readString(),
                authorizationAdjustmentEligibility = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                maximumCaptureThreshold = parcel.readParcelable<Amount>(PayPalTransactionResultPayloadImpl::class.java.classLoader),
                isOffline = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                postOnlineAuthError = parcel.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<PayPalTransactionResultPayloadImpl>(size)
        }
    }

    /**
     * Returns 0, reporting no special objects such as file descriptors in the written data.
     */
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(amount, flags)
        parcel.writeString(applicationIdentifier)
        parcel.writeString(applicationName)
        parcel.writeString(authorizationCode)
        parcel.writeString(cardType)
        parcel.writeString(cardLastDigits)
        parcel.writeString(cardholderVerificationMethod)
        parcel.writeString(cardPaymentEntryMode)
        parcel.writeString(maskedPan)
        parcel.writeString(tsi)
        parcel.writeString(tvr)
        // Writes two ints when set and one when null, e.g. true gives 1,1, false gives 1,0 and
        // null gives 0, matching the reads in createFromParcel.
        authorizationAdjustmentEligibility?.let {
            parcel.writeInt(1)
            val authorizationAdjustmentEligibility =
                if (it) 1
                else 0
            parcel.writeInt(authorizationAdjustmentEligibility)
        } ?: run { parcel.writeInt(0) }
        // Written between the two Booleans, so createFromParcel must read it at this exact
        // position.
        parcel.writeParcelable(maximumCaptureThreshold, flags)
        isOffline?.let {
            parcel.writeInt(1)
            val isOffline =
                if (it) 1
                else 0
            parcel.writeInt(isOffline)
        } ?: run { parcel.writeInt(0) }
        parcel.writeString(postOnlineAuthError)
    }

}
