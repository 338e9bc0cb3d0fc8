/*
 * Builds a validator whose set of mandatory named commands depends on the reader model and
 * software version.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal interface ConfigurationValidator {

    fun isValid(payload: ConfigPayload): Boolean

    companion object {

        @JvmName("create")
        operator fun invoke(readerInfo: CardReaderInfo): ConfigurationValidator {
            // The when has no else branch, so every model must be listed here for it to compile.
            val mandatoryCommands = when (readerInfo.model) {
                ReaderModel.DatecsV1,
                ReaderModel.DatecsV2,
                ReaderModel.DatecsV3,
                ReaderModel.DatecsTouchV1,
                ReaderModel.DatecsTerminal2 -> mutableSetOf(
                    "CONFIGURATION",
                    "SOFTWARE_UPDATE",
                    "RESET_DEVICE",
                    "DESCRIPTORS_RESPONSE",
                    "INIT_TRANSACTION"
                ).apply {
                    // Gratuity capture is mandatory from this reader software version on.
                    if (readerInfo.software.softwareVersionCode >= 16779265L) {
                        add("CAPTURE_GRATUITY")
                    }
                }
            }

            // The set is fixed at creation time, so a validator reflects the reader info it was
            // built from.
            return ConfigurationValidatorImpl(mandatoryCommands)
        }
    }
}
