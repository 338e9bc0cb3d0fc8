/*
 * These are the keys AdvertData.wrap looks up in manufacturer-specific advertisement data.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

internal const val NORDIC_SEMI_MANUFACTURER_ID = 0x59
internal const val GOODIX_MANUFACTURER_ID = 0x4F7
