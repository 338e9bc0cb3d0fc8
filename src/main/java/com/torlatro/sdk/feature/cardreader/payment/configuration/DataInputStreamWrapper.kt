/*
 * Wraps a DataInputStream, exposing int, UTF string and long reads that may throw IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

interface DataInputStreamWrapper {
    val dataInputStream: java.io.DataInputStream

    @Throws(java.io.IOException::class)
    fun readInt(): Int

    @Throws(java.io.IOException::class)
    fun readUTF(): String

    @Throws(java.io.IOException::class)
    fun readLong(): Long
}
