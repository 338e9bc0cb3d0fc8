/*
 * Defines the pairing entry point, which hands out three kinds of helper: a scanner for one reader
 * model, a loader of per-device information and a reader settings manager. Callers obtain an
 * instance through the companion's create. It passes the Android context, the readers manager,
 * Bluetooth and USB access, key storage, user config state, an events loop and transaction
 * management straight to PairingManagerImpl.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import android.content.Context

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

internal interface PairingManager {
    /**
     * Creates scanner for concrete [model]; a model that is not scanned for throws.
     */
    fun createReaderScanner(model: ReaderModel): ReaderScanner

    /**
     * Creates responder for unique information about existing [Device]'s
     */
    fun createReaderInfoLoader(): ReadersInfoLoader

    /**
     * Creates Reader settings manager.
     */
    fun createReaderSettings(): ReaderSettings

    companion object {
        /**
         * The availability checker may be null and is passed on unchanged; every other argument is
         * non-null.
         */
        internal fun create(
            context: Context,
            readersManager: ReadersManager,
            analytics: Analytics,
            keysStorage: EncryptionKeysStorage,
            bluetooth: Bluetooth,
            userConfig: State<UserConfig?>,
            eventsLoop: EventsLoop,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            usbManager: UsbManager,
            transactionsManager: TransactionsManager,
        ): PairingManager =
            PairingManagerImpl(
                context,
                readersManager,
                analytics,
                keysStorage,
                bluetooth,
                userConfig,
                eventsLoop,
                readerConnectionAvailabilityChecker,
                usbManager,
                transactionsManager,
            )
    }
}
