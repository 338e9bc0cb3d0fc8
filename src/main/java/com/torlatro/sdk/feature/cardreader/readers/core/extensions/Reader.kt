package com.torlatro.sdk.feature.cardreader.readers.core.extensions

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

/**
 * Convert the reader's active (or previously active) transport type to an analytics connection type value
 */
fun Reader.toAnalyticsConnectionType() = if (this is MultiTransportReader) {
    (activeTransportType.value ?: previousActiveTransportType)?.text
} else {
    // Only a MultiTransportReader has a transport to report, so other readers give null.
    null
}
