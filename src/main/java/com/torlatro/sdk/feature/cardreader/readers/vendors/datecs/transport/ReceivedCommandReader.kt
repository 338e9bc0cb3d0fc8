/*
 * Reads a command's bytes through the transport's readData in a private extension.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

private suspend fun ReaderTransportImpl.receiveCommand(): ByteArray = readData()
