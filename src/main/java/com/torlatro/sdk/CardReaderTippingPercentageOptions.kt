/*
 * Holds three tip percentages and makes them Parcelable by writing and reading the three ints in
 * one fixed order.
 */
package com.torlatro.sdk

import android.os.Parcel
import android.os.Parcelable
import kotlin.ranges.coerceIn

data class CardReaderTippingPercentageOptions(
    val option1: Int,
    val option2: Int,
    val option3: Int
) : Parcelable {

    /**
     * Clamps each option into 1..maxPercentage, so options 0, 15 and 40 with a max of 30 give 1,
     * 15 and 30; a maxPercentage below 1 makes coerceIn throw.
     */
    fun getOptions(maxPercentage: Int): List<Int> {
        return listOf(
            option1.coerceIn(1, maxPercentage),
            option2.coerceIn(1, maxPercentage),
            option3.coerceIn(1, maxPercentage),
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(option1)
        parcel.writeInt(option2)
        parcel.writeInt(option3)
    }

    companion object CREATOR : Parcelable.Creator<CardReaderTippingPercentageOptions> {
        override fun createFromParcel(parcel: Parcel): CardReaderTippingPercentageOptions {
            // Reads option1, option2 and option3 in the same order writeToParcel wrote them, so
            // changing either order swaps the options.
            return CardReaderTippingPercentageOptions(
                parcel.readInt(), parcel.readInt(), parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<CardReaderTippingPercentageOptions?> {
            return arrayOfNulls(size)
        }
    }
}
