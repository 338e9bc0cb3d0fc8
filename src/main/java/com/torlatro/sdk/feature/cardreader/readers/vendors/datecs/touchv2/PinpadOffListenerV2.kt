/*
 * Marker type for an object that watches for the pinpad being switched off.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

internal interface PinpadOffListenerV2
