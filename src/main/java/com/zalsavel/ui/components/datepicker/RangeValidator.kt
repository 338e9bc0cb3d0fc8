/*
 * A Material date picker validator that accepts dates in a fixed range and writes the range to a
 * Parcel so the constraints can be saved and restored.
 */
package com.zalsavel.ui.components.datepicker

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints

/** Lets only dates between [min] and [max] (inclusive, epoch milliseconds) be picked. */
class RangeValidator(private val min: Long, private val max: Long) : CalendarConstraints.DateValidator {
    /**
     * Both ends count, e.g. min 0 and max 1000 accept 0 and 1000.
     */
    override fun isValid(date: Long) = date in min..max

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // createFromParcel must read in this order, min then max.
        dest.writeLong(min)
        dest.writeLong(max)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RangeValidator> {
            // Arguments are evaluated left to right, so the first readLong becomes min.
            override fun createFromParcel(source: Parcel) = RangeValidator(source.readLong(), source.readLong())
            override fun newArray(size: Int) = arrayOfNulls<RangeValidator>(size)
        }
    }
}
