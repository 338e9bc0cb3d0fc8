/*
 * Shared constants; the reader name and tag hold identical text.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

internal const val NAME_TOUCH_READER_V2 = "PayPal Terminal 2"
internal const val TAG_TOUCH_READER_V2 = "PayPal Terminal 2"
