package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

/**
 * The three dock entries share product and vendor id and differ only by name, so matching must
 * compare all three fields.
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
 * Shares product and vendor id with the first V3 entry; only the product name tells them apart.
 */
internal val V2_SUPPORTED_USB_DEVICES = setOf(
    SupportedUsbDevice(42666, productName = "PinPad"),
)

/**
 * Copies all three fields so data-class equality can test membership in the supported sets.
 */
internal fun UsbDevice.toSupportedUsbDevice() = SupportedUsbDevice(
    productId = productId,
    vendorId = vendorId,
    productName = productName,
)
