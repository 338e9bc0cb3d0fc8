package com.torlatro.sdk.feature.cardreader.usb

import android.content.Context
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnectionFactoryImpl
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbManagerWrapperImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

@Suppress("TooManyFunctions", "DeferredResultUnused")
interface UsbManager {
    companion object {
        /**
         * Volatile publishes the instance written inside the synchronized create to other threads.
         */
        @Volatile
        private var instance: UsbManager? = null

        /**
         * Only the first call's context is used. Later calls return the same instance and ignore
         * their context.
         */
        @Synchronized
        fun create(context: Context): UsbManager =
            instance
                ?: UsbManagerImpl(
                    usbManagerWrapper = UsbManagerWrapperImpl(context),
                    usbDeviceConnectionFactory = UsbDeviceConnectionFactoryImpl(Dispatchers.IO),
                    ioDispatcher = Dispatchers.IO,
                ).also { instance = it }
    }

    /**
     * Returns the session id for the usbDevice.
     */
    suspend fun attachmentSessionId(usbDevice: UsbDevice): String

    /**
     * Returns the list of attached usb devices.
     */
    fun getAttachedDevices(hasPermission: Boolean = true): List<UsbDevice>

    /**
     * Returns a [Boolean] if the [usbDevice] is now open and ready for read/write operations.
     */
    suspend fun connect(usbDevice: UsbDevice): Boolean

    /**
     * Closes the [usbDevice] from read/write operations.
     */
    suspend fun close(usbDevice: UsbDevice)

    /**
     * Returns the response from the usbDevice as a [ByteArray].
     */
    suspend fun read(usbDevice: UsbDevice): ByteArray

    /**
     * Returns a [Boolean] after writing [data] to the [usbDevice].
     */
    suspend fun write(usbDevice: UsbDevice, data: ByteArray): Boolean

    /**
     * Returns a [SharedFlow] of [DeviceAttachmentEvent]
     */
    val deviceAttachmentEvents: SharedFlow<DeviceAttachmentEvent>

    /**
     * Returns a [SharedFlow] of [DeviceConnectionEvent]
     */
    val deviceConnectionEvents: SharedFlow<DeviceConnectionEvent>

    /**
     * Returns a [StateFlow] of the currently connected [UsbDevice]
     */
    val connectedDevices: StateFlow<Set<UsbDevice>>

    /**
     * Suspends until the [usbDevice] is disconnected.
     */
    suspend fun waitUntilDisconnection(usbDevice: UsbDevice)
}
