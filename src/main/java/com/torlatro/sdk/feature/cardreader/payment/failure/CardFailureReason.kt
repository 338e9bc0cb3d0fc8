/*
 * Defines the card failure reasons as a sealed hierarchy. Every subclass is Parcelable, so it can
 * be written to and rebuilt from an Android Parcel. The data-less subclasses all write a single
 * int and read it back only to stay in step. TechnicalError is the one subclass that carries data:
 * a message and an optional transaction id, written and read as two strings in a fixed order.
 */
package com.torlatro.sdk.feature.cardreader.payment.failure

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * Being sealed, the complete set of subclasses is declared here, so a when over a
 * CardFailureReason can cover every case.
 */
sealed class CardFailureReason(): FailureReason {

    class AboveMaximum(): CardFailureReason(), Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes one int even though the class holds no state. createFromParcel must consume
         * exactly that int, or later reads from the same parcel would start at the wrong position.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Android's
         * Parcelable machinery looks up to rebuild instances.
         */
        companion object CREATOR : Parcelable.Creator<AboveMaximum> {
            override fun createFromParcel(parcel: Parcel): AboveMaximum {
                // The value is discarded; reading it only advances the parcel past what
                // writeToParcel wrote.
                parcel.readInt()
                return AboveMaximum()
            }

            /**
             * Returns an array of the requested size with every slot null, for the framework to
             * fill.
             */
            override fun newArray(size: Int): Array<AboveMaximum?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Uses the same one-int write and read pairing as AboveMaximum.
     */
    class BelowMinimum(): CardFailureReason(), Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<BelowMinimum> {
            override fun createFromParcel(parcel: Parcel): BelowMinimum {
                parcel.readInt()
                return BelowMinimum()
            }

            override fun newArray(size: Int): Array<BelowMinimum?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same scheme again: writeToParcel and createFromParcel must keep the single int matched.
     */
    class IllegalArguments(): CardFailureReason(), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<IllegalArguments> {
            override fun createFromParcel(parcel: Parcel): IllegalArguments {
                parcel.readInt()
                return IllegalArguments()
            }

            override fun newArray(size: Int): Array<IllegalArguments?> {
                return arrayOfNulls(size)
            }
        }
    }

    class NotAuthorized(): CardFailureReason(), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel): NotAuthorized {
                parcel.readInt()
                return NotAuthorized()
            }

            override fun newArray(size: Int): Array<NotAuthorized?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-int parcel layout as the other data-less reasons.
     */
    class NetworkError(): CardFailureReason(), Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(parcel: Parcel): NetworkError {
                parcel.readInt()
                return NetworkError()
            }

            override fun newArray(size: Int): Array<NetworkError?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-int parcel layout; a change to one side must be mirrored in createFromParcel.
     */
    class NetworkTimeout(): CardFailureReason(), Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NetworkTimeout> {
            override fun createFromParcel(parcel: Parcel): NetworkTimeout {
                parcel.readInt()
                return NetworkTimeout()
            }

            override fun newArray(size: Int): Array<NetworkTimeout?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The message is private, so outside code sees it only through toString. transactionId stays
     * public and may be null.
     */
    class TechnicalError(
        private val message: String,
        val transactionId: String? = null
    ): CardFailureReason(), Parcelable {
        /**
         * Example: message "timeout" with transactionId "t1" gives "TechnicalError[t1,
         * description=timeout]". With no id it gives "TechnicalError[null, description=timeout]".
         */
        override fun toString(): String {
            return "TechnicalError[$transactionId, description=$message]"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Order matters: message is written first, then transactionId, and
            // createFromParcel reads them in that same order.
            parcel.writeString(message)
            parcel.writeString(transactionId)
        }

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(parcel: Parcel): TechnicalError {
                // The !! relies on message never being written as null, which its non-null
                // type ensures. transactionId may come back null.
                return TechnicalError(parcel.readString()!!, parcel.readString())
            }

            /**
             * Like the other creators, returns a null-filled array of the given size.
             */
            override fun newArray(size: Int): Array<TechnicalError?> {
                return arrayOfNulls(size)
            }
        }

    }

}
