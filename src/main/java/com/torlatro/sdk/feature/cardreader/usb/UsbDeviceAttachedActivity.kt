package com.torlatro.sdk.feature.cardreader.usb

import android.hardware.usb.UsbManager as PlatformUsbManager
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the activities the system starts when a USB device is attached; [attachedUsbDevice]
 * is the device the intent names, if any.
 */
abstract class UsbDeviceAttachedActivity : AppCompatActivity() {
    @Suppress("DEPRECATION")
    protected val attachedUsbDevice: UsbDevice?
        get() = intent?.getParcelableExtra<android.hardware.usb.UsbDevice>(PlatformUsbManager.EXTRA_DEVICE)?.toUsbDevice()
}
