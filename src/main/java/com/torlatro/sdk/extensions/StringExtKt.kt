/*
 * Masks a string to its first and last two characters, so "abcdef" becomes "ab..ef"; a blank
 * string becomes "null".
 */
package com.torlatro.sdk.extensions

val String.safe get() = if(isBlank()) "null" else "${take(2)}..${takeLast(2)}"
