/*
 * Produces sequence numbers by incrementing a shared counter and resetting it to minValue once it
 * reaches maxValue. The loop retries when another caller changes the counter first.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

/**
 * Sequence number generator which cycles through values in range [minValue..maxValue), wrapping back to minValue.
 */
internal class SequenceNumberImpl(
    private val minValue: Int = MIN_SEQUENCE_NUMBER,
    private val maxValue: Int = MAX_SEQUENCE_NUMBER,
    private val sequence: SequenceCounter = SequenceCounterImpl(minValue)
) : SequenceNumber {

    override fun nextValue(): Short {
        var nextValue = sequence.incrementAndGet()
        // With the defaults, an increment to 128 is swapped back to 1 and returned as 1, so the
        // results stay within 1..127.
        while (nextValue >= maxValue) {
            if (sequence.compareAndSet(nextValue, minValue)) {
                nextValue = minValue
                break
            } else {
                // A failed compare-and-set means the counter moved, so take a fresh value and test
                // it again.
                nextValue = sequence.incrementAndGet()
            }
        }
        return nextValue.toShort()
    }
}
