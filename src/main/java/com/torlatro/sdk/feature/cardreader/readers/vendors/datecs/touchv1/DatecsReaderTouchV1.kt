/*
 * A file-upload timeout in seconds and a lazily created logger.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.util.Log

const val FILE_UPLOAD_TIMEOUT_SEC = 10L

internal val Log.Companion.DatecsReaderTouchV1 by lazy { Log["DatecsReaderTouchV1"] }
