/*
 * Adds notification setup and direct cn and pw channel access to the base transport.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

internal interface BluetoothPowerTransportReaderWriter : TransportReaderWriter {
    suspend fun enableNotifications(): Boolean
    suspend fun readCn(): ByteArray?
    suspend fun readPw(): ByteArray?
    suspend fun writeCn(data: ByteArray): Boolean
}
