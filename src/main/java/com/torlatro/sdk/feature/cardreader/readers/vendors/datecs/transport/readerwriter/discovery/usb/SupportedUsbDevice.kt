package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

/**
 * Product id, vendor id and product name of a USB device a reader can be connected through.
 */
internal data class SupportedUsbDevice(
    val productId: Int,
    val vendorId: Int = 10793,
    val productName: String = "PayPal Reader",
)
