// Stand-in for the vendor system class com.android.pinpad.PinpadManager, which only exists on
// terminals with a built-in pinpad. It has only the members the app calls. As a plain device with
// no pinpad, it never becomes ready and opens nothing.
package com.android.pinpad

import android.content.Context
import java.io.InputStream
import java.io.OutputStream

open class PinpadManager {
    class Pinpad(val inputStream: InputStream, val outputStream: OutputStream)

    /** 1 when the pinpad is powered and ready. */
    open val status: Int get() = 0

    open fun turnOn() {}

    open fun openPinpad(): Pinpad? = null

    companion object {
        @JvmStatic
        fun getInstance(context: Context): PinpadManager = PinpadManager()
    }
}
