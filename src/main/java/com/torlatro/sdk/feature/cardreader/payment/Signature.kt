/*
 * Holds strokes as lists of triples of two Ints and a Long.
 */
package com.torlatro.sdk.feature.cardreader.payment

class Signature internal constructor(internal val points: List<List<Triple<Int, Int, Long>>>)
