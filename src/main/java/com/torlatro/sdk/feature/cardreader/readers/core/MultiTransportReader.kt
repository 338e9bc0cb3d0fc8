package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import kotlinx.coroutines.flow.StateFlow

/**
 * A reader reachable over more than one transport (Bluetooth, USB, dock).
 */
interface MultiTransportReader : Reader {
    val activeTransportType: StateFlow<TransportType?>
    val previousActiveTransportType: TransportType?
}

interface ReaderWithSerialNumber : Reader {
    var serialNumber: String
}

interface ReaderWithAccessibilitySupport : Reader {
    val modes: () -> List<AccessibilityModeType>
}
