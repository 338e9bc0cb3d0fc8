/*
 * Forwards each read unchanged to dataInputStream, so its EOFException and other IOExceptions
 * reach the caller.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import java.io.DataInputStream

class DataInputStreamWrapperImpl(override val dataInputStream: DataInputStream) : DataInputStreamWrapper {
    override fun readInt() = dataInputStream.readInt()

    override fun readUTF(): String = dataInputStream.readUTF()

    override fun readLong() = dataInputStream.readLong()
}
