/*
 * Builds the touch reader manager, choosing a full implementation only when
 * DatecsReaderTouchV1Info reports supported hardware. On that path one PinpadManagerWrapperImpl is
 * built first and shared. Its method references feed the accessibility services proxy and the
 * transaction accessibility factory, and the wrapper itself goes to PaymentsAccessibilityManager
 * and the final implementation. On other hardware a stub holding only the info is returned.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import com.android.pinpad.PinpadManager
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.AccessibilityServicesProxy
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.meta.Platform

internal interface DatecsReaderTouchV1Manager {
    companion object {
        fun create(
            context: Context,
            analytics: Analytics,
            eventsLoop: EventsLoop
        ): DatecsReaderTouchV1Manager {
            val info = DatecsReaderTouchV1Info.create(context)

            // PinpadManager.getInstance is only called on this branch, so devices without the
            // pinpad feature never touch it.
            return if (info.isDatecsReaderTouchHardware) {
                val pinpadManager = PinpadManager.getInstance(context)

                // The wrapper must exist before the next steps because they take references to its
                // methods.
                val wrapper = PinpadManagerWrapperImpl(
                    delegate = pinpadManager,
                    context = context,
                    touchAreasReader = PinpadTouchAreasReader.create(context),
                    clock = Platform.clock
                )

                // Accessibility modes are read lazily through the wrapper's function reference
                // rather than fetched once here.
                val accessibilityModesProvider = AccessibilityServicesProxy.create(
                    context = context,
                    availableAccessibilityModes = wrapper::availableAccessibilityModes
                )

                // The factory combines the proxy's mode information with the wrapper's per-mode
                // configurations.
                val factory = TransactionAccessibilityFactory.create(
                    infoProvider = accessibilityModesProvider,
                    availableConfigurationsForAccessibilityMode = wrapper::availableConfigurationsForAccessibilityMode
                )

                // The same eventsLoop passed to create is shared with this manager and with the
                // final implementation.
                val manager = PaymentsAccessibilityManager.create(
                    context = context,
                    wrapper = wrapper,
                    eventsLoop = eventsLoop
                )

                // Barcode scanner analytics are tagged with the terminal tag from info.
                val scannerAnalyticsReporter = BarcodeScannerAnalyticsReporter.create(
                    id = info.tag,
                    analytics = analytics
                )

                DatecsReaderTouchV1ManagerImpl(
                    info = info,
                    accessibilityManager = manager,
                    transactionAccessibilityFactory = factory,
                    wrapper = wrapper,
                    analyticsReporter = scannerAnalyticsReporter,
                    eventsLoop = eventsLoop
                )
            } else {
                // Only the info is passed here, so no pinpad, accessibility or analytics objects
                // are created on unsupported devices.
                DatecsReaderTouchV1ManagerNotSupportedHardImpl(info)
            }
        }
    }

    val info: DatecsReaderTouchV1Info
    val accessibilityManager: PaymentsAccessibilityManager
    val transactionAccessibilityFactory: TransactionAccessibilityFactory

    fun createReader(): Reader

    /**
     * Links this manager to the readers and transactions managers once they exist.
     */
    fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager)
}
