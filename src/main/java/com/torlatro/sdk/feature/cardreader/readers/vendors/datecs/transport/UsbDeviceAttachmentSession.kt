/*
 * Pairs an attached USB device with a string session identifier; equality compares both.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

internal data class UsbDeviceAttachmentSession(
    val usbDevice: UsbDevice,
    val sessionId: String
)
