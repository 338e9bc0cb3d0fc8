package com.torlatro.sdk.feature.cardreader.usb

/**
 * A USB device as the readers see it; [deviceName] is the system's name (path) of the device,
 * unique while it stays attached.
 */
data class UsbDevice(
    val deviceName: String,
    val productId: Int,
    val vendorId: Int,
    val productName: String,
) {
    /**
     * The reader dock is an FTDI serial adapter.
     */
    fun isDock(): Boolean = vendorId == DOCK_VENDOR_ID && productId == DOCK_PRODUCT_ID

    override fun toString() = "UsbDevice($productName, $vendorId:$productId)"
}

private const val DOCK_VENDOR_ID = 1027
private const val DOCK_PRODUCT_ID = 24577

internal fun android.hardware.usb.UsbDevice.toUsbDevice() = UsbDevice(deviceName, productId, vendorId, productName.orEmpty())

sealed class DeviceAttachmentEvent {
    abstract val usbDevice: UsbDevice

    data class Attached(override val usbDevice: UsbDevice) : DeviceAttachmentEvent()

    data class Detached(override val usbDevice: UsbDevice) : DeviceAttachmentEvent()
}

sealed class DeviceConnectionEvent {
    abstract val usbDevice: UsbDevice

    data class Connected(override val usbDevice: UsbDevice) : DeviceConnectionEvent()

    data class ConnectionFailed(override val usbDevice: UsbDevice) : DeviceConnectionEvent()

    data class Disconnected(override val usbDevice: UsbDevice) : DeviceConnectionEvent()
}
