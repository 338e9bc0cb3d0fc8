/*
 * Exposes the transport's encryption as a ChannelEncryption through a private extension.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

private fun ReaderTransportImpl.channelEncryption(): ChannelEncryption = encryption
