package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.util.Log

/**
 * Timeout, in seconds, for file uploads to the reader.
 */
const val FILE_UPLOAD_TIMEOUT_SEC_V2 = 10L

/**
 * The logger is created on first access and then shared by every caller.
 */
val Log.Companion.DatecsReaderTouchV2 by lazy { Log.get("DatecsReaderTouchV2") }
