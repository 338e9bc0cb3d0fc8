package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

/**
 * Builds a request with code [commandCodeId], numbered [repetitionCount] (the request's sequence
 * number), status 0 and the payload given to [data] (none by default).
 */
internal class CommandBuilder(private val repetitionCount: Short, private val commandCodeId: Int) {

    private var data = ByteArray(0)

    fun data(data: ByteArray) = apply { this.data = data }

    fun build() = CroneCommand(frame(commandCodeId, repetitionCount.toInt(), 0, data))
}
