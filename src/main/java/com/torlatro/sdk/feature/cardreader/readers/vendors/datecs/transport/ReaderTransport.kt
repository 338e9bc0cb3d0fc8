/*
 * Defines how CroneCommand messages are exchanged with a card reader over a ReaderConnection, and
 * provides a factory that builds the concrete transport. Callers send a command and await a Send
 * result, or use sendWithoutResponse and get a SendWithoutResponse instead. Incoming commands are
 * read from the events channel, and poweredOn exposes power state as a StateFlow. Encryption is
 * configured separately through setEncryption. FactoryImpl wires each transport with the IO
 * dispatcher, the platform clock and storage access.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.meta.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

/**
 * Implementations are also a CoroutineScope, so work they launch runs in the transport's own
 * context.
 */
internal interface ReaderTransport : CoroutineScope {

    val poweredOn: StateFlow<Boolean?>

    val events: ReceiveChannel<CroneCommand>

    val readerConnection: ReaderConnection

    fun setEncryption(encryption: ChannelEncryption?)

    /**
     * encrypt defaults to true, so an unencrypted send has to opt out explicitly. A null timeout
     * leaves the time limit up to the implementation.
     */
    suspend fun send(command: CroneCommand, encrypt: Boolean = true, timeout: Long? = null): Send

    suspend fun sendWithoutResponse(command: CroneCommand):SendWithoutResponse

    suspend fun wakeUp(): Boolean

    suspend fun close()

    interface Factory {

        fun create(readerConnection: ReaderConnection): ReaderTransport
    }

    class FactoryImpl(private val context: Context) : Factory {

        override fun create(readerConnection: ReaderConnection): ReaderTransport {
            // Each create call builds its own repository and parser, so transports never share
            // them.
            val repository = TransportReaderWriterRepository.create(context)
            val parserFactory = CroneCommandParser.FactoryImpl()
            val parser = parserFactory.create()
            // storageProvider is a lambda, so Storage.storage is read each time it is invoked, not
            // once here. readersMutex and readersTransactionState are passed rather than
            // constructed per call.
            return ReaderTransportImpl(
                ioDispatcher = Dispatchers.IO,
                readerMutex = readersMutex,
                readerConnection = readerConnection,
                readerWriterRepository = repository,
                croneCommandParser = parser,
                storageProvider = { Storage.storage },
                clock = Platform.clock,
                transactionState = readersTransactionState
            )
        }
    }
}
