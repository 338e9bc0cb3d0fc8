package com.torlatro.sdk.feature.cardreader.bluetooth.ble

/**
 * Both values are in seconds: 5 s to connect GATT, 40 s to scan.
 */
private const val GATT_CONNECTION_TIMEOUT_SEC = 5L

private const val SCAN_WAIT_TIME_SEC = 40L
