/*
 * Turns USB attach and detach events into reader discovery candidates and probes each candidate
 * for reader info. candidateEvents reports Added and Deleted events only for devices whose ids and
 * product name match a supported set. discover opens the USB link, asks for reader info under a
 * timeout and returns a result or null. A mutex-guarded map keeps a random session id per docked
 * device: it is created on a successful discover, dropped on detach or failed discover, and read
 * by dockSessionId.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

import android.content.Context
import com.torlatro.sdk.feature.cardreader.bluetooth.le.createBluetoothLe
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.CroneCommandParser
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.BaseReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidateEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryResult
import com.torlatro.sdk.feature.cardreader.usb.DeviceAttachmentEvent
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A device matches only when productId, vendorId and productName are all equal, since the data
 * class compares every field; the three dock entries share ids and differ only by name.
 */
internal val V3_SUPPORTED_USB_DEVICES = setOf(
    SupportedUsbDevice(42666),
    SupportedUsbDevice(42667),
    SupportedUsbDevice(42668),
    SupportedUsbDevice(42669),
    SupportedUsbDevice(42670),
    SupportedUsbDevice(24577, 1027, "PayPal Reader Dock - White"),
    SupportedUsbDevice(24577, 1027, "PayPal Reader Dock - Black"),
    SupportedUsbDevice(24577, 1027, "FT232R USB UART"),
)

/**
 * Product id 42666 also sits in the V3 set with the default name, so the product name alone
 * decides between the two models.
 */
internal val V2_SUPPORTED_USB_DEVICES = setOf(
    SupportedUsbDevice(42666, productName = "PinPad"),
)

/**
 * Copies the three compared fields so a UsbDevice can be looked up in the supported sets by value.
 */
internal fun UsbDevice.toSupportedUsbDevice() = SupportedUsbDevice(
    productId = productId,
    vendorId = vendorId,
    productName = productName,
)

internal class UsbReaderDiscoveryRepository(
    private val usbManager: UsbManager,
    private val readerWriterFactory: TransportReaderWriter.Factory,
    private val croneCommandParser: CroneCommandParser,
    private val usbFeatureManager: UsbFeatureManager
) :
    BaseReaderDiscoveryRepository<UsbDevice, UsbDiscoveryCandidate, TransportReaderWriter>(),
    DockedReaderDevicesRepository {
    companion object {
        private var repository: UsbReaderDiscoveryRepository? = null

        @Synchronized
        fun create(context: Context): UsbReaderDiscoveryRepository {
            if (repository == null) {
                val bluetoothLe = createBluetoothLe(context)
                val usbManager = UsbManager.create(context)
                repository = UsbReaderDiscoveryRepository(
                    usbManager = usbManager,
                    readerWriterFactory = TransportReaderWriter.FactoryImpl(bluetoothLe, usbManager),
                    croneCommandParser = CroneCommandParser.FactoryImpl().create(),
                    usbFeatureManager = UsbFeatureManager.create()
                )
            }

            return repository!!
        }
    }

    override val tag = "UsbReaderDiscoveryRepository"

    private val mutex = Mutex()
    // Maps each docked device to its session id; all three accessors below go through mutex.
    private val dockedReaderSessionIds = linkedMapOf<UsbDevice, String>()

    override fun candidateEvents(): Flow<DiscoveryCandidateEvent<UsbDevice, UsbDiscoveryCandidate>> {
        return usbManager
            .deviceAttachmentEvents
            .onSubscription {
                // Devices already attached are reported as attachments to new subscribers
                emitAll(usbManager.getAttachedDevices().asFlow()
                    .map { DeviceAttachmentEvent.Attached(it) })
            }
            .filter {
                // Detach events are filtered too, so detaching an unsupported device yields no
                // Deleted event; a V2-only device passes only while usbTransportFeatureV2 is true.
                val supportedUsbDevice = it.usbDevice.toSupportedUsbDevice()
                V3_SUPPORTED_USB_DEVICES.contains(supportedUsbDevice) ||
                        (usbFeatureManager.usbTransportFeatureV2.value && V2_SUPPORTED_USB_DEVICES.contains(
                            supportedUsbDevice
                        ))
            }
            .map {
                when (it) {
                    is DeviceAttachmentEvent.Attached -> {
                        // readerModel cannot throw here, because only devices found in a supported
                        // set pass the filter above.
                        DiscoveryCandidateEvent.Added<UsbDevice, UsbDiscoveryCandidate>(
                            key = it.usbDevice,
                            candidate = UsbDiscoveryCandidate(
                                readerModel = it.usbDevice.readerModel(),
                                usbDevice = it.usbDevice
                            )
                        )
                    }
                    is DeviceAttachmentEvent.Detached -> {
                        // The session id is removed before the Deleted event goes downstream.
                        deleteDockSessionId(it.usbDevice)
                        DiscoveryCandidateEvent.Deleted<UsbDevice>(
                            key = it.usbDevice
                        )
                    }
                }
            }
    }

    // V3 is checked first: productId 42666 with vendorId 10793 and the default name gives
    // DatecsV3, while the same ids named "PinPad" give DatecsV2.
    private fun UsbDevice.readerModel(): ReaderModel {
        val supportedUsbDevice = toSupportedUsbDevice()
        return when {
            V3_SUPPORTED_USB_DEVICES.contains(supportedUsbDevice) -> ReaderModel.DatecsV3
            V2_SUPPORTED_USB_DEVICES.contains(supportedUsbDevice) -> ReaderModel.DatecsV2
            else -> throw IllegalArgumentException("Unsupported reader model")
        }
    }

    override suspend fun discover(
        candidate: UsbDiscoveryCandidate,
        readerWriter: TransportReaderWriter,
        cachedReaderInfo: ReaderInfo?
    ): DiscoveryResult? {
        val usbDevice = candidate.usbDevice
        // The link is opened here, before the first write, as the Bluetooth discovery connects.
        if (!usbManager.connect(usbDevice)) return null
        logger.d("Fetching reader info for usb device: $candidate")
        // V3 readers get 2,000 ms to answer the reader info request, every other model 5,000 ms.
        val timeout = when (candidate.readerModel) {
            ReaderModel.DatecsV3 -> 2_000L
            else -> 5_000L
        }
        // Null when the write reports failure or when write and decode together pass the timeout,
        // which cancels the read.
        val readerInfo = withTimeoutOrNull(timeout) {
            if (!readerWriter.write(croneCommandParser.encodeReaderInfoCommand())) {
                null
            } else {
                croneCommandParser.decodeReaderInfo { readerWriter.read() }
            }
        }

        // A repeated successful discovery keeps the existing id; on failure the link is closed and
        // any id is dropped.
        if (readerInfo != null) {
            addDockSessionId(usbDevice)
        } else {
            logger.e("Cannot fetch reader info for usb device: $usbDevice")
            readerWriter.disconnect()
            deleteDockSessionId(usbDevice)
            return null
        }
        logger.d("Fetched reader info for usb device: $usbDevice. Reader info: $readerInfo")
        // disconnectionFlow emits nothing and completes once waitUntilDisconnection returns for
        // this device.
        return DiscoveryResult(
            info = readerInfo,
            readerWriter = readerWriter,
            disconnectionFlow = flow { usbManager.waitUntilDisconnection(usbDevice) }
        )
    }

    // Each call asks the factory for a new USB reader-writer for the candidate's device.
    override suspend fun readerWriter(candidate: UsbDiscoveryCandidate): TransportReaderWriter {
        return readerWriterFactory.createUsb(candidate.usbDevice)
    }

    override suspend fun dockSessionId(usbDevice: UsbDevice): String? = mutex.withLock {
        dockedReaderSessionIds[usbDevice]
    }

    // Only docks get an id, and an existing id is never replaced.
    private suspend fun addDockSessionId(
        usbDevice: UsbDevice
    ) = mutex.withLock {
        if (usbDevice.isDock() && !dockedReaderSessionIds.containsKey(usbDevice)) {
            logger.d("Creating session id for docked reader $usbDevice")
            dockedReaderSessionIds[usbDevice] = UUID.randomUUID().toString()
        }
    }

    private suspend fun deleteDockSessionId(
        usbDevice: UsbDevice
    ): String? = mutex.withLock {
        logger.d("Deleting session id for undocked reader")
        dockedReaderSessionIds.remove(usbDevice)
    }
}
