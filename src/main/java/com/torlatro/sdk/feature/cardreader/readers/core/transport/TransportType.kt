package com.torlatro.sdk.feature.cardreader.readers.core.transport

/**
 * Defines a transport type used by a card reader
 */
enum class TransportType(val priority: Int, val text: String) {
    /**
     * Priority values follow declaration order, 0 to 3.
     */
    Usb(0, "Usb"),
    Dock(1, "Dock"),
    Bluetooth(2, "Bluetooth"),
    Integrated(3, "Integrated"),
}
