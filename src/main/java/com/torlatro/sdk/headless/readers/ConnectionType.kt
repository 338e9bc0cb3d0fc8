package com.torlatro.sdk.headless.readers

/**
 * How a reader is attached to the device.
 */
enum class ConnectionType {
    Bluetooth,
    Usb,
    Dock,
    Integrated,
    Unknown,
}
