/*
 * Holds three suggested tip percentages that are capped by a caller-supplied maximum when read,
 * and is Parcelable as three ints written and read in a fixed order.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

/**
 * <p> This class represents the percentage options that are used to ask for tip.
 *
 * @param option1 used to set predefined percentage to the option value.
 * @param option2 used to set predefined percentage to the option value.
 * @param option3 used to set predefined percentage to the option value.
 */
data class TippingPercentageOptions(
    val option1: Int,
    val option2: Int,
    val option3: Int,
) : Parcelable {
    // Each option is clamped into 1..maxPercentage
    fun getOptions(maxPercentage: Int): List<Int> {
        // For example, options 0, 15 and 40 with maxPercentage 25 give [1, 15, 25]. coerceIn
        // throws IllegalArgumentException when maxPercentage is below 1, so callers must pass at
        // least 1.
        return listOf(
            option1.coerceIn(1, maxPercentage),
            option2.coerceIn(1, maxPercentage),
            option3.coerceIn(1, maxPercentage),
        )
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(option1)
        dest.writeInt(option2)
        dest.writeInt(option3)
    }

    class Creator : Parcelable.Creator<TippingPercentageOptions> {
        /**
         * Reads the ints back in option1, option2, option3 order to match writeToParcel. The
         * stored values stay unclamped until getOptions is called.
         */
        override fun createFromParcel(source: Parcel): TippingPercentageOptions {
            return TippingPercentageOptions(
                option1 = source.readInt(),
                option2 = source.readInt(),
                option3 = source.readInt(),
            )
        }

        override fun newArray(size: Int): Array<TippingPercentageOptions?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TippingPercentageOptions> = Creator()
    }
}
