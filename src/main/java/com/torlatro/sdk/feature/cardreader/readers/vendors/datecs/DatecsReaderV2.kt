/*
 * Adds a lazily created logger tagged DatecsReaderV2 to Log.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.DatecsReaderV2: Log by lazy { Log.get("DatecsReaderV2") }
