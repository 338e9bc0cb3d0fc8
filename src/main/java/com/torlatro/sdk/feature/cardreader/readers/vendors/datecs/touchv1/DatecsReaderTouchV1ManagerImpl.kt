/*
 * Connects a Datecs touch reader to the SDK through a single pinpad wrapper. Readers are built
 * from the wrapper's accessibility queries and a transport that all readers share. `inject`
 * registers a readers-manager observer that is given `createReader` as its factory, and hooks UI
 * locking, accessibility and LED lights to the transactions manager. The class is also the
 * `SystemUi` that its own locker drives, so lock and unlock requests end up at the wrapper.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsLedLightsManager
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUi
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUiLocker
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal class DatecsReaderTouchV1ManagerImpl(
    override val info: DatecsReaderTouchV1Info,
    override val accessibilityManager: PaymentsAccessibilityManager,
    override val transactionAccessibilityFactory: TransactionAccessibilityFactory,
    private val wrapper: PinpadManagerWrapper,
    private val analyticsReporter: BarcodeScannerAnalyticsReporter,
    private val eventsLoop: EventsLoop
) : DatecsReaderTouchV1Manager, SystemUi {

    /**
     * The locker receives `this` as its `SystemUi`, so its lock requests come back through
     * `lockUi` and `unlockUi` below.
     */
    private val uiLocker = SystemUiLocker(this, eventsLoop)
    /**
     * LED visibility changes reach the device only through the wrapper's `setLedLightsVisible`
     * method reference.
     */
    private val ledLightsManager = DatecsLedLightsManager(wrapper::setLedLightsVisible, eventsLoop)

    /**
     * Built on first use by `createReader`, then reused, so every reader created by this manager
     * talks over the same transport instance.
     */
    private val transport: ReaderTouchV1Transport by lazy { ReaderTouchV1TransportImpl(eventsLoop, wrapper) }

    /**
     * Accessibility modes and configurations are passed as method references, so the reader asks
     * the wrapper each time instead of copying a list now.
     */
    override fun createReader(): Reader = DatecsReaderTouchV1(
        info.name,
        wrapper::availableAccessibilityModes,
        wrapper::availableConfigurationsForAccessibilityMode,
        eventsLoop,
        transport
    )

    override fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager) {
        // Observer callbacks are delivered on `eventsLoop`.
        readersManager.state.addObserver(ReadersManagerObserver(info, readersManager, ::createReader), eventsLoop)
        uiLocker.inject(transactionsManager)
        accessibilityManager.inject(transactionsManager)
        ledLightsManager.inject(transactionsManager)
    }

    override fun lockUi() {
        wrapper.lockUi()
    }

    override fun unlockUi() {
        wrapper.unlockUi()
    }
}
