/*
 * Reads card reader pairing details from the query parameters of an app-link Uri.
 * toAppLinkReaderPairData succeeds only when a device code exists, and every other field falls
 * back to a default when its parameter is missing or unrecognized.
 */
package com.torlatro.sdk.feature.cardreader.ui.applink

import android.net.Uri
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType

const val PARAMETER_KEY_DEVICE = "device"
const val PARAMETER_KEY_COLOR = "color"
const val PARAMETER_KEY_MODEL = "model"
const val PARAMETER_BT_ADDRESS = "bt-address"
const val PARAMETER_PAIR_TYPE = "pair-type"

internal const val READER_MODEL_V2 = "v2"
internal const val READER_MODEL_V3 = "v3"
internal const val PAIR_TYPE_USB = "usb"

/**
 * Fails when the device parameter is missing or its last three characters are blank.
 */
internal fun Uri.isActionValid() = !extractReaderCode().isNullOrBlank()

internal fun Uri.toAppLinkReaderPairData(): AppLinkReaderPairData? =
    extractReaderCode()?.let {
        AppLinkReaderPairData(it, extractReaderColor(), extractReaderModel(), extractBluetoothAddress(), extractPairType())
    }

// The reader code is the last three characters of the device parameter
internal fun Uri.extractReaderCode() = getQueryParameter(PARAMETER_KEY_DEVICE)?.takeLast(3)

/**
 * Non-numeric or out-of-range colors fall back to 0: color=2 gives 2, color=5 gives 0.
 */
internal fun Uri.extractReaderColor() = getQueryParameter(PARAMETER_KEY_COLOR)?.toIntOrNull()?.coerceInOrNull(0..3) ?: 0

/**
 * Any value other than v2, including none, selects DatecsV3.
 */
internal fun Uri.extractReaderModel() = when (getQueryParameter(PARAMETER_KEY_MODEL)) {
    READER_MODEL_V2 -> ReaderModel.DatecsV2
    READER_MODEL_V3 -> ReaderModel.DatecsV3
    else -> ReaderModel.DatecsV3
}

internal fun Uri.extractBluetoothAddress() = getQueryParameter(PARAMETER_BT_ADDRESS)

internal fun Uri.extractPairType(): DirectPairType = when (getQueryParameter(PARAMETER_PAIR_TYPE)) {
    PAIR_TYPE_USB -> DirectPairType.USB
    else -> DirectPairType.QRC
}

/**
 * For example, 4 with 0..3 gives null, while 3 gives 3.
 */
fun Int.coerceInOrNull(range: IntRange): Int? = if (this in range) this else null
