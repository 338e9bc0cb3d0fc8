package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import android.os.Bundle
import com.torlatro.sdk.feature.cardreader.usb.UsbDeviceAttachedActivity

/**
 * Started by the system for an attached reader while wired direct pairing is off (the app pairs
 * through the headless API): the start gives the app access to the reader, which the headless
 * discovery then finds among the unpaired connected readers. Nothing is shown.
 */
internal class HeadlessReaderUsbDeviceAttachedActivity : UsbDeviceAttachedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
