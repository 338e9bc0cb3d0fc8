/*
 * Counter operations shaped like an atomic integer, which SequenceNumberImpl uses to advance and
 * wrap.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

internal interface SequenceCounter {
    fun incrementAndGet(): Int
    fun compareAndSet(expect: Int, update: Int): Boolean
}
