/*
 * Abstraction for opening a pinpad socket within a timeout; the result may be null.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import java.util.concurrent.TimeUnit

internal interface PinpadManagerWrapperV2 {

    fun openPinpad(timeout: Long, unit: TimeUnit): PinpadSocketV2?
}
