/*
 * Adds a lazily created logger tagged DatecsReaderV1 to Log.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.DatecsReaderV1: Log by lazy { Log.get("DatecsReaderV1") }
