/*
 * Wraps a list of SelectOption for parceling. A size int is written first, then each option in
 * list order, and the Parcel constructor reads back exactly that many options through
 * SelectOption.CREATOR.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Parcel
import android.os.Parcelable

data class SelectOptionList(var selectOptions: List<SelectOption>) : Parcelable {
    private constructor(parcel: Parcel) : this(
        mutableListOf<SelectOption>().apply {
            // A size of 0 yields an empty list; the count must match what writeToParcel wrote, or
            // every later read falls out of step.
            val size = parcel.readInt()
            for (i in 0 until size) {
                add(SelectOption.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(selectOptions.size)
        selectOptions.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SelectOptionList> {
            override fun createFromParcel(parcel: Parcel): SelectOptionList {
                return SelectOptionList(parcel)
            }

            override fun newArray(size: Int): Array<SelectOptionList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
