package com.torlatro.sdk.feature.cardreader.bluetooth.le.device

/**
 * Tells whether a ScanResult reports a device as added or deleted.
 */
enum class ScanResultType { Added, Deleted }
