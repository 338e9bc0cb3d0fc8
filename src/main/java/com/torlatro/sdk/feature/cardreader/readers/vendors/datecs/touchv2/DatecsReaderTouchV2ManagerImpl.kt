/*
 * Hardware-backed manager: inject registers an observer on the readers manager state, run on the
 * events loop, which is given createReader to build readers. Every reader built here shares one
 * transport over the pinpad wrapper.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal class DatecsReaderTouchV2ManagerImpl(
    override val info: DatecsReaderTouchV2Info,
    private val wrapper: PinpadManagerWrapperV2,
    private val eventsLoop: EventsLoop
) : DatecsReaderTouchV2Manager {
    /**
     * Lazy, so the transport is built on the first createReader call and reused by every later
     * reader.
     */
    private val transport: ReaderTouchV2Transport by lazy { ReaderTouchV2TransportImpl(eventsLoop, wrapper) }

    override fun createReader(): Reader = DatecsReaderTouchV2(info.name, eventsLoop, transport)

    override fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager) {
        readersManager.state.addObserver(
            ReadersManagerObserver(info, readersManager, this::createReader),
            eventsLoop
        )
    }
}
