/*
 * Describes offline payment limits as a pair of Long amounts that can be passed between Android
 * components through a Parcel. The fields are written and read back by position, so writeToParcel
 * and createFromParcel must keep the same order.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import android.os.Parcel
import android.os.Parcelable

data class OfflinePaymentLimits(
    val maxTransactionAmount: Long,
    val maxTotalAmount: Long
) : Parcelable {

    /**
     * Checks that neither limit is negative
     */
    fun validate(): Boolean {
        // Zero passes, so a limit of 0 is valid and only negative values fail.
        return maxTransactionAmount >= 0 && maxTotalAmount >= 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // createFromParcel reads the first Long as maxTransactionAmount and the second as
        // maxTotalAmount, so swapping these writes would swap the limits on the receiving side.
        dest.writeLong(maxTransactionAmount)
        dest.writeLong(maxTotalAmount)
    }

    class Creator : Parcelable.Creator<OfflinePaymentLimits> {
        override fun createFromParcel(parcel: Parcel): OfflinePaymentLimits {
            return OfflinePaymentLimits(
                parcel.readLong(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<OfflinePaymentLimits?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<OfflinePaymentLimits> = Creator()
    }
}
