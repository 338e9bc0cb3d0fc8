/*
 * Wires this class's dependencies into the pairing components. ReaderSettings receives method
 * references and builds its info loader, model picker, scanner and bonder on demand. The model
 * picker gets the same scanner factory, so scanners reach the picker and the settings by one
 * construction path. Each bonder combines the chosen model and the picked Device with the shared
 * managers and storage. Nothing is cached: each factory call builds a new object.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import android.content.Context
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.le.createBluetoothLe
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import java.util.UUID

internal class PairingManagerImpl(
    private val context: Context,
    private val readersManager: ReadersManager,
    private val analytics: Analytics,
    private val keysStorage: EncryptionKeysStorage,
    private val bluetooth: Bluetooth,
    private val userConfig: State<UserConfig?>,
    private val eventsLoop: EventsLoop,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    private val usbManager: UsbManager,
    private val transactionsManager: TransactionsManager,
) : PairingManager {

    /**
     * Only the model and the Device's name, address and color vary per bonder; every other
     * argument is the same instance held by this manager.
     */
    private fun createReaderBonder(model: ReaderModel, device: Device) = ReaderBonder.create(
        context = context,
        bluetooth = bluetooth,
        manager = readersManager,
        keyStorage = keysStorage,
        model = model,
        name = device.name,
        address = device.address,
        color = device.color,
        userConfigState = userConfig,
        usbManager = usbManager,
        transactionsManager = transactionsManager,
    )

    private fun createReaderModelPicker() = ReaderModelPicker.create(
        userConfig = userConfig,
        eventsLoop = eventsLoop,
        readerScannerFactory = ::createReaderScanner,
    )

    /**
     * The availability checker may be null and is passed on unchanged to the loader.
     */
    override fun createReaderInfoLoader() = ReadersInfoLoader.create(
        eventsLoop = eventsLoop,
        readersManager = readersManager,
        readerConnectionAvailabilityChecker = readerConnectionAvailabilityChecker
    )

    /**
     * Each scanner gets a BluetoothLe freshly created from the context instead of a shared one.
     */
    override fun createReaderScanner(model: ReaderModel) = ReaderScanner.create(
        model = model,
        bluetooth = bluetooth,
        bluetoothLe = createBluetoothLe(context),
        readerConnectionAvailabilityChecker = readerConnectionAvailabilityChecker,
    )

    /**
     * Each call yields a new settings object with its own random UUID, so two settings created in
     * a row never share an id.
     */
    override fun createReaderSettings(): ReaderSettings =
        ReaderSettings.create(
            id = UUID.randomUUID(),
            readersManager = readersManager,
            analytics = analytics,
            readersInfoLoaderFactory = ::createReaderInfoLoader,
            readerModelPickerFactory = ::createReaderModelPicker,
            readerScannerFactory = ::createReaderScanner,
            readerBonderFactory = ::createReaderBonder,
            eventsLoop = eventsLoop
        )
}
