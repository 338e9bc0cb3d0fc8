/*
 * Manages the two-way link to a single card reader, identified by its serial number, over the
 * reader/writer repository. At construction it starts two coroutines in its own scope. One decodes
 * incoming data into Crone commands, updates the shared transaction flag, and routes each command
 * to either the events channel or the responses channel. The other follows connection changes for
 * this serial to drive heartbeat handling. Outgoing commands are serialized by readerMutex and run
 * on ioDispatcher. readData and runHeartBeat share lastDataReceivedTime, and close stops the
 * coroutines before it closes the channels.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.io.toHexString
import com.torlatro.sdk.meta.PlatformClock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.cancelAndJoin
import kotlin.coroutines.CoroutineContext

/**
 * transactionState is injected, so whoever created it sees the ongoing-transaction flag that this
 * class sets and that close resets to false.
 */
internal class ReaderTransportImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val readerMutex: Mutex,
    override val readerConnection: ReaderConnection,
    internal val readerWriterRepository: TransportReaderWriterRepository,
    private val croneCommandParser: CroneCommandParser,
    private val storageProvider: () -> Storage?,
    private val clock: PlatformClock,
    private val transactionState: MutableStateFlow<Boolean>
) : ReaderTransport, CoroutineScope {
    /**
     * The decoder gets this as a lambda rather than a value, so it sees whatever key setEncryption
     * stored when it calls it. Volatile keeps the write and the read visible across threads.
     */
    @Volatile
    internal var encryption: ChannelEncryption? = null

    /**
     * This is a standalone Job with no parent. The init coroutines and the poweredOn stateIn all
     * run under it, and close cancels it.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()
    /**
     * Commands flagged isEvent land here. When the buffer is full, the receive loop suspends and
     * reading stops.
     */
    override val events: Channel<CroneCommand> = Channel(Channel.BUFFERED)

    internal val serialNumber: String = readerConnection.info.serialNumber
    internal val logger: Log = Log["ReaderTransport[${serialNumber}]"]
    override fun toString(): String = "ReaderTransport[${serialNumber}]"

    /**
     * Non-event commands land here, kept apart from events.
     */
    internal val responses: Channel<CroneCommand> = Channel(Channel.BUFFERED)

    // It hot flow which listens connection changes of reader writer repository. only last state sent
    @OptIn(ExperimentalCoroutinesApi::class)
    override val poweredOn: StateFlow<Boolean?> =
        ReaderTransportImplConnectionFlow(readerWriterRepository.connections, this)
            .transformLatest<ReaderConnection?, List<ReaderTransportType>> { connection ->
                with(ReaderTransportImplTransportTypesFlow()) { invoke(connection) }
            }
            .transformLatest<List<ReaderTransportType>, Boolean?> { types ->
                with(ReaderTransportImplPoweredOnFlow(this@ReaderTransportImpl)) { invoke(types) }
            }
            .stateIn(this, SharingStarted.Lazily, null)

    /**
     * Only readData updates this, and only when a read returns bytes. runHeartBeat measures idle
     * time against it.
     */
    @Volatile
    private var lastDataReceivedTime = Long.MIN_VALUE

        /**
         * Property initializers run in textual order, so this block must stay below the channels
         * and fields that the launched loops use.
         */
        init {
            receiveCommands()
            handleHeartBeat()
        }

    /**
     * Runs for every decoded command before routing, so the dock disconnect happens even if nobody
     * consumes events.
     */
    private suspend fun disconnectFromDockIfNotCharging(command: CroneCommand) {
        // Charging stopped event
        if (command.command == 33432) {
            logger.d("Charging stopped event received, disconnecting from dock if connected")
            readerWriterRepository.disconnectFromDock(serialNumber)
        }
    }

    /**
     * flatMapLatest restarts the inner flow on each new connection for this serial. collectLatest
     * cancels any handleTransportType still running when a new type arrives.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun handleHeartBeat(): Job {
        return launch {
            readerWriterRepository.connections
                .connectionsBySerialNumber(serialNumber)
                .flatMapLatest { connection -> flow { emitTransportTypes(connection) } }
                .firstTransportTypes()
                .collectLatest { type ->
                    handleTransportType(type)
                }
        }
    }

    /**
     * Returns true only when readPw returns non-empty bytes starting with ASCII '1' (0x31). For
     * example, [0x31, 0x00] gives true, while [0x30], an empty array or null gives false.
     */
    internal suspend fun isPoweredOn(): Boolean {
        return readerWriterRepository.readPw(serialNumber)?.let {
            it.isNotEmpty() && it[0] == '1'.code.toByte()
        } ?: false
    }

    internal suspend fun readData(): ByteArray? {
        val readData = readerWriterRepository.read(serialNumber)
        if (readData != null) {
            lastDataReceivedTime = clock.timeSinceBoot
            return readData
        }

        return null
    }

    /**
     * The loop keeps going while decode returns a command. The first null ends it for good, and
     * nothing here restarts it.
     */
    private fun receiveCommands(): Job {
        return launch {
            var command: CroneCommand?
            while (run {
                    command = croneCommandParser.decode({ encryption }, ::readData)
                    command
                } != null) {
                requireNotNull(command).let {
                    logger.d("App <- Reader 0x${it.rawData().toHexString()}")
                    updateTransactionState(it)

                    disconnectFromDockIfNotCharging(it)

                    // Routing happens after the transaction and dock checks, so those side effects
                    // occur even if a send here suspends.
                    if (it.isEvent) {
                        events.send(it)
                    } else {
                        responses.send(it)
                    }
                }
            }

            logger.e("Cannot receive command")
        }
    }

    /**
     * Sends an unencrypted heartbeat and returns on the first failure. The finally block also logs
     * when the caller's coroutine is cancelled.
     */
    internal suspend fun runHeartBeat(timeout: Long) {
        val successInterval = 5000L
        logger.d("Starting heartbeat")

        try {
            while (true) {
                logger.d("Sending heartbeat")

                val heartbeatCommand = CommandBuilder(1, 0x1fe).build()
                // send takes readerMutex, so a heartbeat waits behind any command already in
                // flight.
                if (send(heartbeatCommand, false, timeout) !is Send.Successful) {
                    logger.e("Heartbeat is failed for $serialNumber")
                    return
                }
                logger.d("Heartbeat is successful")

                // Next heartbeat only once no data has been received for a whole interval
                do {
                    // Suppose data arrives 2 s into a 5 s delay. When the delay ends, only 3 s
                    // have passed since that data, so the loop waits again. Heartbeats go out only
                    // after a full quiet interval.
                    delay(successInterval)
                } while (clock.timeSinceBoot - lastDataReceivedTime < successInterval)
            }
        } finally {
            logger.d("Stopping heartbeat")
        }
    }

    /**
     * For an init command, status 0 sets the flag to true and any other status sets it to false.
     * Completion events always clear it.
     */
    internal fun updateTransactionState(command: CroneCommand) {
        when (command.command) {
            // Init transaction commands
            1025, 1033 -> {
                val value = command.status == 0
                logger.d("Init tx command is received, setting ongoing transaction state to $value")
                transactionState.value = value
            }
            // Transaction completed events
            1154, 1712 -> {
                logger.d("Transaction complete event is received, setting ongoing transaction state to false")
                transactionState.value = false
            }
            else -> Unit
        }
    }

    private suspend fun write(data: ByteArray) = readerWriterRepository.write(serialNumber, data)

    /**
     * The job is cancelled and joined first so the receive loop cannot send into the channels
     * after they close, since sending to a closed channel throws.
     */
    override suspend fun close() {
        logger.d("Closing transport")
        coroutineContext[Job]?.cancelAndJoin()
        responses.close()
        events.close()
        transactionState.value = false
    }

    /**
     * The mutex is taken before switching dispatchers, so sends from any caller run one at a time
     * on ioDispatcher.
     */
    override suspend fun send(command: CroneCommand, encrypt: Boolean, timeout: Long?): Send =
        readerMutex.withLock {
            withContext(ioDispatcher) {
                sendWithResponse(this@ReaderTransportImpl, command, timeout, encrypt)
            }
        }

    override suspend fun sendWithoutResponse(command: CroneCommand): SendWithoutResponse {
        return readerMutex.withLock {
            withContext(ioDispatcher) {
                sendWithoutResponse(this@ReaderTransportImpl, command)
            }
        }
    }

    override fun setEncryption(encryption: ChannelEncryption?) {
        this.encryption = encryption
    }

    /**
     * The whole lookup, encryption and write sequence is bounded to 5 s. A missing storage,
     * reader, key or Cn value gives false, and so does a timeout, because the null result from
     * withTimeoutOrNull fails the == true check.
     */
    override suspend fun wakeUp(): Boolean {
        return withTimeoutOrNull(5000L) {
            val storage = storageProvider() ?: return@withTimeoutOrNull false

            val readerId = storage.readers.query().firstOrNull { (_, reader) ->
                reader.serial == serialNumber
            }?.first ?: return@withTimeoutOrNull false

            val key = storage.encryptionKeys.encryption(readerId)
                ?: return@withTimeoutOrNull false

            val cnSend = readerWriterRepository.readCn(serialNumber) ?: return@withTimeoutOrNull false

            // The output buffer has the same length as the plaintext, so the key encrypts in place
            // into a buffer of equal size.
            val cnSendEncrypted = ByteArray(cnSend.size).also {
                key.encrypt(cnSend, out = it)
            }

            readerWriterRepository.writeCn(
                serialNumber,
                cnSendEncrypted
            )
        } == true
    }

    internal suspend fun write(command: CroneCommand, encrypt: Boolean): Boolean {
        // If no channel key has been set, the command is encoded with null encryption even when
        // encrypt is true.
        val encryption = if (encrypt) this.encryption else null

        val dataBytes = croneCommandParser.encode(command, encryption)

        return if (write(dataBytes)) {
            logger.d("App -> Reader $command")
            true
        } else {
            logger.e("Cannot send command: $command")
            false
        }
    }
}
