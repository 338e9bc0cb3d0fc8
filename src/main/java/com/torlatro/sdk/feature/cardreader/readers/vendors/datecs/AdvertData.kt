/*
 * Turns manufacturer-specific advertisement data into an AdvertData view that exposes the reader's
 * power state and colour, built by wrap.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import android.util.SparseArray
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

interface AdvertData {

    val powerState: ReaderPowerState

    val color: ReaderColor

    companion object {

        /**
         * When both IDs are present, the Nordic entry is used; a map with neither key yields null
         * rather than an object.
         */
        fun wrap(data: SparseArray<ByteArray>): AdvertData? = when {
            data.indexOfKey(NORDIC_SEMI_MANUFACTURER_ID) >= 0 -> data[NORDIC_SEMI_MANUFACTURER_ID]
            data.indexOfKey(GOODIX_MANUFACTURER_ID) >= 0 -> data[GOODIX_MANUFACTURER_ID]
            else -> null
        }?.let { AdvertDataImpl(it) }

    }

}
