package com.torlatro.sdk.feature.cardreader.ui.readers.usb

/**
 * The USB attached screen under the name that the USB transport V2 beta feature enables.
 */
internal class V2ReaderUsbDeviceAttachedActivity : ReaderUsbDeviceAttachedActivity()
