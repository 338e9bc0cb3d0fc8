/*
 * Maps a reader model and colour to the singleton object that holds its name and image resource
 * ids.
 */
@file:JvmName("ReaderResourcesKt")

package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal fun ReaderModel.toReaderResources(color: ReaderColor): ReaderResources {
    return when (this) {
        // Only V3 and V2 depend on colour, and unmatched colours fall back to White, e.g. Ocean on
        // V3 gives DatecsV3WhiteResources.
        ReaderModel.DatecsV3 ->
            when (color) {
                ReaderColor.Black -> DatecsV3BlackResources
                else -> DatecsV3WhiteResources
            }

        ReaderModel.DatecsV2 ->
            when (color) {
                ReaderColor.Black -> DatecsV2BlackResources
                ReaderColor.Ocean -> DatecsV2OceanResources
                else -> DatecsV2WhiteResources
            }

        // These three ignore colour; since the when is an expression with no else branch, a new
        // ReaderModel value will not compile until it is mapped here.
        ReaderModel.DatecsV1 -> DatecsV1Resources
        ReaderModel.DatecsTouchV1 -> DatecsTouchV1ReaderResources
        ReaderModel.DatecsTerminal2 -> DatecsTerminal2ReaderResources
    }
}
