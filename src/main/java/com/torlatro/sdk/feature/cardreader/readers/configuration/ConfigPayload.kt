/*
 * An immutable result of parsing one configuration response.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported

/**
 * Plain commands are kept in order, and named command blocks are looked up by name; only context
 * may be null.
 */
internal class ConfigPayload(
    val commands: List<ParametrisedCommand>,
    val namedCommands: Map<String, NamedCommand>,
    val state: String,
    val context: String?,
    val softwareUpdate: ReaderSoftwareUpdate,
    val pinByPassSupport: PinByPassSupported,
    val storeAndForwardSupport: StoreAndForwardSupported
)
