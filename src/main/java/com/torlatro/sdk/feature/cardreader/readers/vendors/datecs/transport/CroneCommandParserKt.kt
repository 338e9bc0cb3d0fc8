/*
 * Holds the container header length shared with the parser and maps exact hardware model strings
 * to reader models, returning null for anything else.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal const val CONTAINER_HEADER_SIZE = 6

internal fun String.toReaderModel() =
    when (this) {
        "zalsaVel Card Reader Two" -> ReaderModel.DatecsV2
        "zalsaVel Card Reader Three" -> ReaderModel.DatecsV3
        else -> null
    }
