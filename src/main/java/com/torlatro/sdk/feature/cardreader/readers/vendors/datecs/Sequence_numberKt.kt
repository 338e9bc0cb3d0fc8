/*
 * Default bounds for SequenceNumberImpl, giving values from 1 up to 127, which fit in a Short.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

internal const val MIN_SEQUENCE_NUMBER = 1
internal const val MAX_SEQUENCE_NUMBER = 128
