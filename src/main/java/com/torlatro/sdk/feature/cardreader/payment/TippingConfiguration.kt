/*
 * Holds the tipping style for each reader family and turns it into the internal configuration the
 * payment flow uses. It is also Parcelable. Only the Torlatro style goes through a one-to-one enum
 * mapping, and the PayPal style passes through unchanged. writeToParcel and Creator must keep the
 * same field order: the Torlatro style as its enum name string, then the PayPal style as a
 * Parcelable.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

data class TippingConfiguration(
    val torlatroReaderTippingStyle: TorlatroReaderTippingStyle = TorlatroReaderTippingStyle.None,
    val payPalReaderTippingStyle: PayPalReaderTippingStyle = PayPalReaderTippingStyle.None,
) : Parcelable {

    /**
     * The when is exhaustive, so a new TorlatroReaderTippingStyle constant will not compile until it
     * is mapped here.
     */
    private fun TorlatroReaderTippingStyle.toInternalTorlatroReaderTippingStyle() = when (this) {
        TorlatroReaderTippingStyle.Default -> InternalTorlatroReaderTippingStyle.Default
        TorlatroReaderTippingStyle.Amount -> InternalTorlatroReaderTippingStyle.Amount
        TorlatroReaderTippingStyle.Percentage -> InternalTorlatroReaderTippingStyle.Percentage
        TorlatroReaderTippingStyle.None -> InternalTorlatroReaderTippingStyle.None
    }

    fun toInternalTippingConfiguration(): InternalTippingConfiguration {
        return InternalTippingConfiguration(
            torlatroReaderTippingStyle = torlatroReaderTippingStyle.toInternalTorlatroReaderTippingStyle(),
            payPalReaderTippingStyle = payPalReaderTippingStyle,
        )
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(torlatroReaderTippingStyle.name)
        dest.writeParcelable(payPalReaderTippingStyle, flags)
    }

    class Creator : Parcelable.Creator<TippingConfiguration> {
        /**
         * Reads the fields in the order writeToParcel wrote them. valueOf throws on a name that is
         * not in the enum, and the !! operators throw if either value comes back null.
         */
        override fun createFromParcel(source: Parcel): TippingConfiguration {
            return TippingConfiguration(
                torlatroReaderTippingStyle = TorlatroReaderTippingStyle.valueOf(source.readString()!!),
                payPalReaderTippingStyle = source.readParcelable(TippingConfiguration::class.java.classLoader)!!,
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<TippingConfiguration>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TippingConfiguration> = Creator()
    }
}
