/*
 * Stand-ins for the platform's links to a SimulatedReader, plugged in where the SDK takes them:
 * - SimulatedBluetooth stands for the Bluetooth LE manager (ManagerWrapper, under the SDK's own
 *   BluetoothLeImpl): the scan finds the reader (it advertises every half second), a GATT
 *   connection offers the reader's service with rx (notifications from the reader), tx (writes to
 *   it), cn (wake-up challenge) and pw (power, "1" = on). Reading a characteristic waits for its next notification, as the platform's does.
 * - SimulatedPinpad stands for the integrated terminal's pinpad link (PinpadManager.openPinpad):
 *   the reader's plain link as the byte streams the pinpad socket reads and writes.
 * - SimulatedUsbManager stands for the USB host service (UsbManager): the reader attached as a
 *   model-3 USB device; read and write need connect first, as on the device. A restart of the
 *   reader (256) unplugs it and plugs it back.
 * A test either hands SimulatedBluetooth.le(reader) and SimulatedUsbManager(reader) to the classes
 * it builds (TransportReaderWriter.FactoryImpl, the discovery repositories), or calls
 * reader.plugIn() so that the SDK's own factories pick them up.
 */
package stubs.reader

import android.bluetooth.BluetoothClass
import android.util.SparseArray
import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLeImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.le.Connection
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ManagerWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ScanResultWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.DeviceWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattCharacteristicWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattServiceWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.NORDIC_SEMI_MANUFACTURER_ID
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.BluetoothUUIDs
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb.SupportedUsbDevice
import com.torlatro.sdk.feature.cardreader.usb.DeviceAttachmentEvent
import com.torlatro.sdk.feature.cardreader.usb.DeviceConnectionEvent
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import android.content.Context
import com.android.pinpad.PinpadManager
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.runBlocking

internal class SimulatedBluetooth(private val reader: SimulatedReader) : ManagerWrapper {

    private val uuids = BluetoothUUIDs.V3
    private val service = uuids.serviceUUID.toString()

    override fun getDevice(address: String): DeviceWrapper? = if (address != reader.address) null else object : DeviceWrapper {
        override suspend fun connect(): GattWrapper = Gatt(reader.connect())
        override fun getName() = name
        override fun getAddress() = reader.address
    }

    /** The reader advertises every half second while it is scanned for, as a powered-on reader does. */
    override fun scan(serviceUuids: Set<String>): Flow<ScanResultWrapper> =
        if (service !in serviceUuids) flowOf() else flow<ScanResultWrapper> {
            while (true) {
                emit(object : ScanResultWrapper {
                    override val address = reader.address
                    override val bluetoothClass = BluetoothClass(0)
                    override val manufacturerData = SparseArray<ByteArray>().apply { put(NORDIC_SEMI_MANUFACTURER_ID, byteArrayOf(0x20)) }
                    override val name = this@SimulatedBluetooth.name
                    override val rssi: Short = -50
                    override val services = listOf(service)
                    override val type = ScanResultType.Added
                })
                delay(500)
            }
        }

    /** The SDK finds a bonding reader's link by the serial ending in this name (ReaderTransportRepositoryImpl). */
    private val name get() = reader.serial.takeLast(4)

    private class Characteristic(override val uuid: String) : GattCharacteristicWrapper

    private inner class Gatt(private val link: SimulatedReader.Link) : GattWrapper {
        override val connectedState = MutableStateFlow(true)
        private val characteristics = listOf(uuids.rxCharacteristicUUID, uuids.txCharacteristicUUID, uuids.cnCharacteristicUUID, uuids.pwCharacteristicUUID)
            .map { Characteristic(it.toString()) }

        override suspend fun requestMtu(size: Int): Int = size
        override suspend fun getServices(): List<GattServiceWrapper> = listOf(object : GattServiceWrapper {
            override val uuid = service
            override fun getCharacteristics(): List<GattCharacteristicWrapper> = characteristics
        })

        override suspend fun read(characteristic: GattCharacteristicWrapper): ByteArray? = when (characteristic.uuid) {
            uuids.rxCharacteristicUUID.toString() -> link.read()
            uuids.cnCharacteristicUUID.toString() -> reader.cn
            uuids.pwCharacteristicUUID.toString() -> "1".toByteArray()
            else -> null
        }

        override suspend fun write(characteristic: GattCharacteristicWrapper, data: ByteArray): Boolean {
            when (characteristic.uuid) {
                uuids.txCharacteristicUUID.toString() -> link.write(data)
                uuids.cnCharacteristicUUID.toString() -> reader.wake(data)
                else -> return false
            }
            return true
        }

        override suspend fun setNotificationsEnabled(characteristic: GattCharacteristicWrapper, descriptorUuid: String, enable: Boolean) =
            characteristic in characteristics

        override suspend fun disconnect() {
            link.close()
            connectedState.value = false
        }

        init {
            link.closed.invokeOnCompletion { connectedState.value = false }
        }
    }

    companion object {
        /** The SDK's Bluetooth LE layer over this stand-in. */
        fun le(reader: SimulatedReader): BluetoothLe = BluetoothLeImpl(Dispatchers.IO, SimulatedBluetooth(reader), Connection.FactoryImpl())
    }
}

class SimulatedUsbManager(private val reader: SimulatedReader, attached: Boolean = true) : UsbManager {

    val device = UsbDevice("/dev/bus/usb/001/002", 42666, 10793, SupportedUsbDevice(42666).productName)

    @Volatile private var link: SimulatedReader.Link? = null

    override val deviceAttachmentEvents = MutableSharedFlow<DeviceAttachmentEvent>(extraBufferCapacity = 8)
    override val deviceConnectionEvents = MutableSharedFlow<DeviceConnectionEvent>(extraBufferCapacity = 8)
    override val connectedDevices = MutableStateFlow(emptySet<UsbDevice>())
    @Volatile private var attached = attached

    override suspend fun attachmentSessionId(usbDevice: UsbDevice) = usbDevice.deviceName

    override fun getAttachedDevices(hasPermission: Boolean) = if (attached) listOf(device) else emptyList()

    override suspend fun connect(usbDevice: UsbDevice): Boolean {
        if (usbDevice != device || !attached) return false
        if (link == null) link = reader.connect().also { opened ->
            opened.closed.invokeOnCompletion { if (link === opened) { detach(); attach() } }
        }
        connectedDevices.value = setOf(device)
        deviceConnectionEvents.emit(DeviceConnectionEvent.Connected(device))
        return true
    }

    override suspend fun close(usbDevice: UsbDevice) {
        link?.also { link = null }?.close()
        connectedDevices.value = emptySet()
    }

    /** A read waiting when the link goes waits on; the unplugging tells of the end. */
    override suspend fun read(usbDevice: UsbDevice): ByteArray =
        (link ?: throw IOException("$usbDevice is not connected")).read() ?: awaitCancellation()

    override suspend fun write(usbDevice: UsbDevice, data: ByteArray): Boolean =
        link?.write(data)?.let { true } ?: throw IOException("$usbDevice is not connected")

    override suspend fun waitUntilDisconnection(usbDevice: UsbDevice) {
        deviceAttachmentEvents
            .onSubscription { if (!attached) emit(DeviceAttachmentEvent.Detached(device)) }
            .first { it is DeviceAttachmentEvent.Detached }
    }

    /** Plugs the reader (back) in. */
    fun attach() {
        attached = true
        deviceAttachmentEvents.tryEmit(DeviceAttachmentEvent.Attached(device))
    }

    /** Unplugs the reader; a restart of the reader unplugs and plugs it back. */
    fun detach() {
        link?.also { link = null }?.close()
        connectedDevices.value = emptySet()
        attached = false
        deviceConnectionEvents.tryEmit(DeviceConnectionEvent.Disconnected(device))
        deviceAttachmentEvents.tryEmit(DeviceAttachmentEvent.Detached(device))
    }
}

/**
 * Plugs this reader in process-wide where the SDK's factories take their links (createBluetoothLe,
 * UsbManager.create), and drops the link repositories those factories cached, so that
 * TransportReaderWriterRepository.create(context), ReaderTransportRepository.create(context) and what
 * builds on them run over this reader. The
 * USB device is attached only if [usbAttached].
 */
fun SimulatedReader.plugIn(usbAttached: Boolean = false): SimulatedUsbManager {
    val usb = SimulatedUsbManager(this, usbAttached)
    fun set(owner: String, field: String, value: Any?) =
        Class.forName("com.torlatro.sdk.feature.cardreader.$owner").getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    set("bluetooth.le.BluetoothLeKt", "bluetoothLE", SimulatedBluetooth.le(this))
    set("usb.UsbManager\$Companion", "instance", usb)
    set("readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository\$Companion", "repository", null)
    set("readers.vendors.datecs.transport.ReaderTransportRepository\$Companion", "instance", null)
    set("readers.vendors.datecs.transport.readerwriter.discovery.usb.UsbReaderDiscoveryRepository", "repository", null)
    set("readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequestsRepository\$Companion", "repository", null)
    return usb
}

/** The terminal's pinpad link to this reader: a read blocks until the reader sends, and ends (-1) once the link is closed. */
internal class SimulatedPinpad(private val link: SimulatedReader.Link) {
    private var pending = ByteArray(0)
    private var at = 0

    val input = object : InputStream() {
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xFF }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (at == pending.size) {
                pending = runBlocking { link.read() } ?: return -1
                at = 0
            }
            val n = minOf(len, pending.size - at)
            pending.copyInto(b, off, at, at + n)
            at += n
            return n
        }

        override fun close() = link.close()
    }

    val output = object : OutputStream() {
        override fun write(b: Int) = link.write(byteArrayOf(b.toByte()))
        override fun write(b: ByteArray, off: Int, len: Int) = link.write(b.copyOfRange(off, off + len))
        override fun close() = link.close()
    }
}

/** Builds this reader into the terminal as its pinpad: each open of the pinpad is a new plain link. */
fun SimulatedReader.plugInPinpad(context: Context) {
    PinpadManager.getInstance(context).pinpad = { SimulatedPinpad(connect(plain = true)).run { PinpadManager.PinpadConnection(input, output) } }
}
