/*
 * Gives the touch areas of the PIN keypad that the terminal needs in speech mode, so that it can
 * name the key under the finger: the screen split into 3 columns by 4 rows (1-9, then cancel, 0,
 * enter), each key as big-endian 16-bit left, top, right, bottom in pixels.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import java.nio.ByteBuffer

internal interface PinpadTouchAreasReader {
    fun read(): ByteArray

    companion object {
        fun create(context: Context): PinpadTouchAreasReader = object : PinpadTouchAreasReader {
            override fun read(): ByteArray {
                val metrics = context.resources.displayMetrics
                val width = metrics.widthPixels / 3
                val height = metrics.heightPixels / 4
                val areas = ByteBuffer.allocate(12 * 4 * 2)
                for (key in 0 until 12) {
                    val left = key % 3 * width
                    val top = key / 3 * height
                    intArrayOf(left, top, left + width, top + height).forEach { areas.putShort(it.toShort()) }
                }
                return areas.array()
            }
        }
    }
}
