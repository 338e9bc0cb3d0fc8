/*
 * Bundles a reader's identity, model, colour, optional Bluetooth address and version details into
 * one immutable value with data-class equality and copy.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

data class ReaderInfo(
    val serialNumber: String,
    val readerModel: ReaderModel,
    val readerColor: ReaderColor,
    val bluetoothAddress: String?,
    val paVersionCode: Long,
    val firmwareVersion: String
)
