package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import android.content.Context

/**
 * Built by create from a single system feature check; the flag picks which manager implementation
 * is used.
 */
interface DatecsReaderTouchV2Info {
    val isDatecsReaderTouchV2Hardware: Boolean
    val name: String
    val tag: String

    companion object {
        /**
         * Detect whether there's a terminal 2 inside the device we run on.
         */
        fun create(context: Context): DatecsReaderTouchV2Info = context
            .packageManager
            .hasSystemFeature("vendor.paypal.pinpad")
            .let(::DatecsReaderTouchV2InfoImpl)
    }
}
