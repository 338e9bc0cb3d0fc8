/*
 * Detects the touch terminal hardware from Android system features and exposes its fixed tag and
 * name. create runs the check once through the package manager, and the implementation holds the
 * result together with two constant strings.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context

private const val NAME_TOUCH_READER_V1 = "Torlatro Terminal"
private const val TAG_TOUCH_READER_V1 = "Torlatro Terminal"

internal interface DatecsReaderTouchV1Info {
    companion object {
        fun create(context: Context): DatecsReaderTouchV1Info {
            val packageManager = context.packageManager

            // Both feature checks must pass: a Datecs pinpad feature is required and a PayPal
            // pinpad feature rules the device out.
            return DatecsReaderTouchV1InfoImpl(
                packageManager.hasSystemFeature("vendor.datecs.pinpad") && //Pinpad manufacturer
                    !packageManager.hasSystemFeature("vendor.paypal.pinpad") //Reject PayPal pinpads
            )
        }
    }

    val isDatecsReaderTouchHardware: Boolean
    val tag: String
    val name: String
}

internal class DatecsReaderTouchV1InfoImpl(
    override val isDatecsReaderTouchHardware: Boolean
) : DatecsReaderTouchV1Info {
    /**
     * The tag and the name both come from the same constant text.
     */
    override val tag = TAG_TOUCH_READER_V1
    override val name = NAME_TOUCH_READER_V1
}
