/*
 * Contract for handing out successive sequence numbers as Short values.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

/**
 * Sequence number generator.
 */
internal interface SequenceNumber {
    fun nextValue(): Short
}
