package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import com.torlatro.sdk.feature.cardreader.payment.Transaction

/**
 * What the USB attached screen does with an attached reader: wait, give up, show that it is
 * already paired, or pair it through a direct pair link built from [Successful.queryParams]
 * (handed to [Successful.activeTransaction] when a payment waits for a reader).
 */
internal sealed class DirectPairUriState {
    object Fetching : DirectPairUriState()
    object Failed : DirectPairUriState()
    object AlreadyPaired : DirectPairUriState()
    class Successful(val queryParams: Map<String, String>, val activeTransaction: Transaction?) : DirectPairUriState()
}
