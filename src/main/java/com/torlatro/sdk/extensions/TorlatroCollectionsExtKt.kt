/*
 * Reverses by inserting each item at the front, so cost grows quadratically.
 */
package com.torlatro.sdk.extensions

fun <T> Iterable<T>.zReversed(): List<T> {
    val list = mutableListOf<T>()
    for (item in this) {
        list.add(0, item)
    }
    return list
}
