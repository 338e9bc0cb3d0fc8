/*
 * Models the three outcomes of retrieving a card payment as a sealed, parcelable result that also
 * satisfies the matching TorlatroResult interface. Completed carries the payment payload and Failed
 * the failure reason; each writes only that one value, and its CREATOR reads it back with that
 * value's class loader. Canceled carries no data, so it writes nothing and its CREATOR builds a
 * fresh instance without reading.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Each subclass supplies its own CREATOR; this base type has none.
 */
sealed class RetrieveResult : Parcelable {
    class Completed(override val payload: CardPaymentPayload) : RetrieveResult(),
        TorlatroResult.Completed<CardPaymentPayload> {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The payload is the only field written, so createFromParcel below reads exactly one
            // parcelable back.
            dest.writeParcelable(payload, flags)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Completed> {
            // Yields null when the parcel or its payload is missing
            override fun createFromParcel(source: Parcel?): Completed? {
                return source?.readParcelable<CardPaymentPayload>(CardPaymentPayload::class.java.classLoader)
                    ?.let { Completed(it) }
            }

            override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
        }
    }

    class Failed(override val reason: RetrieveCardPaymentFailureReason) : RetrieveResult(),
        TorlatroResult.Failed {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reason, flags)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Failed> {
            // Yields null when the parcel or its reason is missing
            override fun createFromParcel(source: Parcel?): Failed? {
                return source?.readParcelable<RetrieveCardPaymentFailureReason>(RetrieveCardPaymentFailureReason::class.java.classLoader)
                    ?.let { Failed(it) }
            }

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }

    class Canceled : RetrieveResult(), TorlatroResult.Cancelled {

        override fun describeContents(): Int = 0

        /**
         * Nothing is written, which matches createFromParcel reading nothing.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        companion object CREATOR : Parcelable.Creator<Canceled> {
            override fun createFromParcel(source: Parcel?): Canceled = Canceled()

            override fun newArray(size: Int): Array<Canceled?> = arrayOfNulls(size)
        }
    }
}
