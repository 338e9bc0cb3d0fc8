/*
 * Implements SequenceCounter over an AtomicInteger starting at initial, so increments and
 * compare-and-set are atomic across threads.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import java.util.concurrent.atomic.AtomicInteger

internal class SequenceCounterImpl(initial: Int) : SequenceCounter {
    private val value = AtomicInteger(initial)

    override fun incrementAndGet() = value.incrementAndGet()

    override fun compareAndSet(expect: Int, update: Int) = value.compareAndSet(expect, update)
}
