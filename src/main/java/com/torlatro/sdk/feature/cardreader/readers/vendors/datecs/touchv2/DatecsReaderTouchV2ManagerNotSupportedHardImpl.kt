/*
 * Manager used when the hardware check fails: inject registers nothing, and createReader throws
 * AssertionError if it is called anyway.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal class DatecsReaderTouchV2ManagerNotSupportedHardImpl(override val info: DatecsReaderTouchV2Info) :
    DatecsReaderTouchV2Manager {
    override fun createReader(): Reader =
        throw AssertionError("T2 is not supported on this hardware")

    override fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager) = Unit
}
