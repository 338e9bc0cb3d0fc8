/*
 * Tracks the app's USB devices. Attach and detach come from the wrapper's attachment stream, and
 * each connected device holds one UsbSerialConnection in a map guarded by a mutex. connect opens
 * the device through the wrapper (permission, open, serial factory), stores the link, and
 * publishes it in connectedDevices and as a Connected event. close removes the link and publishes
 * the reverse. read and write look up the stored link and throw if there is none. A detach drops
 * the device's session id and closes its link before Detached goes out.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnectionFactory
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbSerialConnection
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbManagerWrapper
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * USB readers over the platform's USB host: follows attach and detach while the process runs,
 * keeps one open link per connected device and closes it when the device goes away.
 */
internal class UsbManagerImpl(
    private val usbManagerWrapper: UsbManagerWrapper,
    private val usbDeviceConnectionFactory: UsbDeviceConnectionFactory,
    private val ioDispatcher: CoroutineDispatcher,
) : UsbManager {
    /**
     * Holds the attachment collector for as long as this object lives; with SupervisorJob, one
     * failed child does not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * Guards connections and sessionIds. Opening a device runs outside it, so a slow permission
     * request does not block other devices.
     */
    private val mutex = Mutex()
    /**
     * Keys compare by all four fields of the data class, so the same device seen with a different
     * product name would be a different key.
     */
    private val connections = mutableMapOf<UsbDevice, UsbSerialConnection>()
    private val sessionIds = mutableMapOf<UsbDevice, String>()

    /**
     * No replay and a buffer of 16. Subscribers see only events emitted after they subscribe, and
     * emit suspends once 16 events wait for a slow subscriber. With no subscriber at all, emit
     * returns at once and the event is lost.
     */
    private val _deviceAttachmentEvents = MutableSharedFlow<DeviceAttachmentEvent>(extraBufferCapacity = EVENTS_BUFFER)
    override val deviceAttachmentEvents: SharedFlow<DeviceAttachmentEvent> = _deviceAttachmentEvents

    private val _deviceConnectionEvents = MutableSharedFlow<DeviceConnectionEvent>(extraBufferCapacity = EVENTS_BUFFER)
    override val deviceConnectionEvents: SharedFlow<DeviceConnectionEvent> = _deviceConnectionEvents

    /**
     * The devices that have an open link; it is kept in step with the keys of connections.
     */
    private val _connectedDevices = MutableStateFlow(emptySet<UsbDevice>())
    override val connectedDevices: StateFlow<Set<UsbDevice>> = _connectedDevices

    init {
        usbManagerWrapper.attachments
            .onEach { (platformDevice, attached) ->
                val device = platformDevice.toUsbDevice()
                // On a detach, the session id goes first, so a new attachment gets a new id. The
                // link is closed next, emitting Disconnected. Only then is Detached emitted, so
                // waitUntilDisconnection returns after the link is gone.
                if (attached) {
                    _deviceAttachmentEvents.emit(DeviceAttachmentEvent.Attached(device))
                } else {
                    mutex.withLock { sessionIds.remove(device) }
                    close(device)
                    _deviceAttachmentEvents.emit(DeviceAttachmentEvent.Detached(device))
                }
            }
            .launchIn(scope)
    }

    /**
     * One id per attachment of the device: the same until it is detached.
     */
    override suspend fun attachmentSessionId(usbDevice: UsbDevice): String = mutex.withLock {
        // The first call after an attach creates a random UUID, and every later call returns it
        // until the detach removes it.
        sessionIds.getOrPut(usbDevice) { UUID.randomUUID().toString() }
    }

    /**
     * With hasPermission false, every attached device is listed; with true, only those the app may
     * already open.
     */
    override fun getAttachedDevices(hasPermission: Boolean): List<UsbDevice> =
        usbManagerWrapper.deviceList
            .filter { !hasPermission || usbManagerWrapper.hasPermission(it) }
            .map { it.toUsbDevice() }

    override suspend fun connect(usbDevice: UsbDevice): Boolean {
        // An already connected device reports success without opening anything.
        if (mutex.withLock { connections.containsKey(usbDevice) }) return true
        // Opened outside the lock, so two calls for the same device can both open. The second to
        // take the lock finds the first one's link and closes its own.
        val connection = withContext(ioDispatcher) { open(usbDevice) }
        if (connection == null) {
            _deviceConnectionEvents.emit(DeviceConnectionEvent.ConnectionFailed(usbDevice))
            return false
        }
        val added = mutex.withLock {
            // Returns false from the lambda only, not from connect.
            if (connections.containsKey(usbDevice)) return@withLock false
            connections[usbDevice] = connection
            _connectedDevices.update { it + usbDevice }
            _deviceConnectionEvents.emit(DeviceConnectionEvent.Connected(usbDevice))
            true
        }
        // A duplicate link is closed and true is still returned, because the device is connected.
        if (!added) connection.close()
        return true
    }

    override suspend fun close(usbDevice: UsbDevice) {
        // An unknown device returns at once and emits nothing. So when the detach handler calls
        // this for a device that was never connected, only Detached goes out.
        val connection = mutex.withLock { connections.remove(usbDevice) } ?: return
        connection.close()
        _connectedDevices.update { it - usbDevice }
        _deviceConnectionEvents.emit(DeviceConnectionEvent.Disconnected(usbDevice))
    }

    /**
     * read and write both throw IOException when the device has no stored link.
     */
    override suspend fun read(usbDevice: UsbDevice): ByteArray = connection(usbDevice).read()

    override suspend fun write(usbDevice: UsbDevice, data: ByteArray): Boolean = connection(usbDevice).write(data)

    /**
     * Returns once the device is detached (at once if it is not attached).
     */
    override suspend fun waitUntilDisconnection(usbDevice: UsbDevice) {
        // onSubscription runs once the subscriber is registered, so a detach between the check and
        // the wait is not missed. If the device is already gone, the synthetic Detached goes to
        // this subscriber only and first returns at once.
        deviceAttachmentEvents
            .onSubscription { if (!isAttached(usbDevice)) emit(DeviceAttachmentEvent.Detached(usbDevice)) }
            .first { it is DeviceAttachmentEvent.Detached && it.usbDevice == usbDevice }
    }

    /**
     * Compared by device name only, the field that identifies an attached device.
     */
    private fun isAttached(usbDevice: UsbDevice) = usbManagerWrapper.deviceList.any { it.deviceName == usbDevice.deviceName }

    private suspend fun open(usbDevice: UsbDevice): UsbSerialConnection? {
        // Each step gives null on failure: find the platform device by name, ask for permission,
        // open it, then wrap it in a serial link. A failed wrap closes the opened platform
        // connection.
        val device = usbManagerWrapper.deviceList.firstOrNull { it.deviceName == usbDevice.deviceName } ?: return null
        if (!usbManagerWrapper.requestPermission(device)) return null
        val platformConnection = usbManagerWrapper.openDevice(device) ?: return null
        return usbDeviceConnectionFactory.create(device, platformConnection) ?: run {
            platformConnection.close()
            null
        }
    }

    private suspend fun connection(usbDevice: UsbDevice) =
        mutex.withLock { connections[usbDevice] } ?: throw IOException("$usbDevice is not connected")
}

/**
 * Per-flow room for events that wait on slow subscribers.
 */
private const val EVENTS_BUFFER = 16
