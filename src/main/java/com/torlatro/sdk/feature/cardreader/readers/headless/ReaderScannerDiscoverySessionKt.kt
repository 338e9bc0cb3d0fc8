/*
 * Maps core reader models to headless ones for the discovered readers built by the session. The
 * JvmName annotation sets the name of the generated Java class that holds this function.
 */
@file:JvmName("ReaderScannerDiscoverySessionKt")

package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.headless.readers.ReaderModel

/**
 * Gives the same one-to-one pairing as toHeadlessReaderModel, one headless model per core model.
 */
internal fun com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.into(): ReaderModel =
    when (this) {
        com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV1 -> ReaderModel.TorlatroV1
        com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV2 -> ReaderModel.TorlatroV2
        com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV3 -> ReaderModel.PayPal
        com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsTouchV1 -> ReaderModel.TorlatroTouch
        com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsTerminal2 -> ReaderModel.PayPalTerminal2
    }
