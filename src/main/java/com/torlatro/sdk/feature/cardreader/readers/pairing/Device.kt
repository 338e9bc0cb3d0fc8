package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

/**
 * A reader found while scanning, with what is needed to show it and pair it.
 */
class Device(
    /**
     * Reader name
     */
    val name: String,
    /**
     * Reader color representation
     */
    val color: ReaderColor,
    /**
     * Reader pairing code
     */
    val code: String,
    /**
     * BluetoothDevice MAC address
     */
    val address: String,
    /**
     * Measurement of the power present in a received radio signal from Bluetooth device
     */
    val rssi: Short,
    /**
     * True if reader power in on
     */
    val isPowerOn: Boolean,
)
