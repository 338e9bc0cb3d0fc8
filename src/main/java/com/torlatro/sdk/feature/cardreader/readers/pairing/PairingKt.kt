/*
 * Lists the reader models that pairing supports: three Datecs versions.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

val PAIRING_SUPPORTED_MODELS = arrayOf(ReaderModel.DatecsV3, ReaderModel.DatecsV2, ReaderModel.DatecsV1)
