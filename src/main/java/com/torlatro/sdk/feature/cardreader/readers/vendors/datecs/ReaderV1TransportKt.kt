/*
 * Holds the transport's logger, the shared command response timeout of three seconds, and the
 * Bluetooth serial port profile UUID.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

import java.util.UUID

/**
 * Created on first access as a "Transport" child of the DatecsReaderV1 logger.
 */
private val datecsReaderV1TransportLog by lazy { Log.DatecsReaderV1.get("Transport") }
val Log.Companion.datecsReaderV1Transport get() = datecsReaderV1TransportLog

/**
 * Common command response timeout
 */
internal const val COMMAND_TIMEOUT_SEC = 3L

/**
 * Serial Port Profile UUID
 */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
