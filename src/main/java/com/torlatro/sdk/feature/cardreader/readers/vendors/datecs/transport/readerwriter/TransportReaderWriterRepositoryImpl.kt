/*
 * Keeps one connection per reader serial number, built from the transport reader-writers that
 * discovery repositories hand in, and routes reads, writes and disconnects to it by serial number.
 * Discovery requests from every repository are merged and handled one at a time under the shared
 * readers mutex, and only while no transaction is running. Each successful discovery adds a
 * reader-writer and launches a watcher that removes it when its disconnection flow completes. A
 * connection is closed and dropped from the map once its last reader-writer is gone, and the
 * public connections flow mirrors the map as plain ReaderConnection values.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidate
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryResult
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.ReaderDiscoveryRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration.Companion.seconds

internal class TransportReaderWriterRepositoryImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val readersMutex: Mutex,
    private val readersTransactionState: StateFlow<Boolean>,
    private val discoveryRepositories: List<ReaderDiscoveryRepository>,
) : TransportReaderWriterRepository, CoroutineScope {

    /**
     * Each InternalReaderConnection created here is given this scope's Job.
     */
    override val coroutineContext = ioDispatcher + Job()
    private val logger = Log.get("TransportReaderWriterRepository")

    /**
     * Keyed by reader serial number and replaced as a whole map on every change, so collectors of
     * connections see each update.
     */
    private val readerConnections = MutableStateFlow(mapOf<String, InternalReaderConnection>())

    /**
     * Started eagerly in this scope, so its value follows the internal map even with no
     * subscribers, and it begins empty.
     */
    override val connections: StateFlow<Map<String, ReaderConnection>> =
        readerConnections
            .map {
                it.mapValues { (_, internalReaderConnection) ->
                    internalReaderConnection.run {
                        ReaderConnection(id, readerInfo, transportTypes)
                    }
                }
            }
            .stateIn(scope = this, started = SharingStarted.Eagerly, initialValue = emptyMap())

    init {
        listenDiscoveryRequests()
    }

    /**
     * Reuses the connection already stored for the serial number, or creates a new one.
     */
    private suspend fun addReaderWriter(info: ReaderInfo, readerWriter: TransportReaderWriter) {
        logger.d("Adding reader writer to reader to $info with transport type: ${readerWriter.type}")

        val connection = readerConnections.value[info.serialNumber]
            ?: InternalReaderConnection(ioDispatcher, coroutineContext.job, info)

        connection.addReaderWriter(readerWriter)

        // Stored only after the reader-writer is added, so a new connection never appears in the
        // map without one.
        readerConnections.value += info.serialNumber to connection
    }

    private suspend fun deleteConnectedReader(
        readerConnection: InternalReaderConnection,
    ) {
        logger.d("Disconnecting from ${readerConnection.readerInfo.serialNumber}")

        // The connection is closed before it is removed, so lookups by serial number still find it
        // while it closes.
        readerConnection.disconnectAndClose()

        readerConnections.value -= readerConnection.readerInfo.serialNumber

        logger.d("Disconnected from ${readerConnection.readerInfo.serialNumber}")
    }

    private fun deleteOnDisconnection(discoveryResult: DiscoveryResult) = launch {
        // Suspends until the disconnection flow completes, and only then removes the
        // reader-writer.
        discoveryResult.disconnectionFlow.collect()

        // Taken so that removal does not interleave with discovery or an explicit disconnect.
        readersMutex.withLock {
            deleteReaderWriter(discoveryResult.info.serialNumber, discoveryResult.readerWriter)
        }
    }

    private suspend fun deleteReaderWriter(
        serialNumber: String,
        readerWriter: TransportReaderWriter,
    ) {
        logger.d("Deleting reader writer from reader $serialNumber which has transport type: ${readerWriter.type}")

        // Returns quietly when the serial number is no longer mapped, for example after an
        // explicit disconnect already removed it.
        val connection = readerConnections.value[serialNumber] ?: return

        connection.deleteReaderWriter(readerWriter)

        // When the last reader-writer leaves, the whole connection is closed and removed.
        if (!connection.hasReaderWriters())
            deleteConnectedReader(connection)
    }

    private suspend fun disconnectReader(serialNumber: String) {
        val connection = readerConnections.value[serialNumber] ?: return

        deleteConnectedReader(connection)
    }

    private fun listenDiscoveryRequests() {
        discoveryRepositories
            .map { it.requests() }
            .merge()
            .onEach { request ->
                lockReadersForDiscovery {
                    logger.d("New discovery request: $request")

                    // An existing connection is matched to the candidate by Bluetooth address.
                    val connection = readerConnections.value.values
                        .firstOrNull { it.readerInfo.bluetoothAddress == request.candidate.bluetoothAddress }

                    if (!prepareReadersForDiscovery(request.candidate, connection)) {
                        logger.w("Discovery for $request is skipped")
                        request.skip()
                        return@lockReadersForDiscovery
                    }

                    // Only the first discovery result is used; an empty flow ends the request
                    // without calling skip.
                    val result = request.discoveryFlow(connection?.readerInfo).firstOrNull()
                        ?: run {
                            logger.e("Could not discover ${request.candidate}")
                            return@lockReadersForDiscovery
                        }

                    logger.d("Discovery is successful: $result")

                    addReaderWriter(result.info, result.readerWriter)
                    // The watcher starts after the reader-writer is in the map, so its removal
                    // always finds an entry to act on.
                    deleteOnDisconnection(result)
                }
            }
            .launchIn(this)
    }

    // Retries until the readers mutex is held while no transaction is running, then runs the block.
    private suspend fun lockReadersForDiscovery(block: suspend () -> Unit) {
        var transactionOnGoing: Boolean

        do {
            logger.d("Waiting for transaction to be completed if any before discovery")

            // Suspends until the transaction flag is false.
            readersTransactionState.first { locked -> !locked }

            // A three-second pause applies only while some reader is connected.
            if (readerConnections.value.isNotEmpty())
                delay(3.seconds)

            readersMutex.lock()

            transactionOnGoing = try {
                // Rechecked after locking because a transaction may have started between the wait
                // and the lock; in that case the loop waits again.
                if (readersTransactionState.value) {
                    logger.d("Transaction is still ongoing, trying again")
                    true
                } else {
                    logger.d("No transaction is ongoing, ready to discover")
                    block()
                    false
                }
            } finally {
                // Released in finally, so a failing block does not leave the mutex held.
                readersMutex.unlock()
            }
        } while (transactionOnGoing)
    }

    /**
     * Example: with no known connection and a candidate of model M, every connection of model M is
     * checked. If any reports a lower priority than the candidate's transport, false is returned
     * and the request is skipped. Otherwise, for any model but DatecsV3, those connections are
     * closed and removed before discovery; with nothing to check, all is true and discovery
     * proceeds.
     */
    private suspend fun prepareReadersForDiscovery(
        candidate: DiscoveryCandidate,
        readerConnection: InternalReaderConnection?,
    ): Boolean {
        val serialNumber = readerConnection?.readerInfo?.serialNumber
        val connections = readerConnections.value.values.toList()
        // The known reader itself, or otherwise every reader of the candidate's model
        val connectionsToCheck = connections
            .filter {
                serialNumber?.let { serial -> serial == it.readerInfo.serialNumber }
                    ?: run { it.readerInfo.readerModel == candidate.readerModel }
            }

        with(connectionsToCheck) {
            val isTransportHigherOrEqualPriority =
                all {
                    it.isTransportHigherOrEqualPriority(candidate.transportType)
                }

            if (!isTransportHigherOrEqualPriority) return false

            if (candidate.readerModel != ReaderModel.DatecsV3) forEach { deleteConnectedReader(it) }

            return true
        }
    }

    /**
     * Held so an explicit disconnect cannot race discovery or disconnection cleanup.
     */
    override suspend fun disconnect(serialNumber: String) =
        readersMutex.withLock {
            disconnectReader(serialNumber)
        }

    override suspend fun disconnectFromDock(serialNumber: String) {
        logger.d("Disconnecting from dock $serialNumber")

        // Runs without the mutex; an unknown serial number does nothing.
        readerConnections.value[serialNumber]?.disconnectFromDock() ?: return
    }

    /**
     * Reads go straight to the connection without the mutex and give null when no connection has
     * this serial number.
     */
    override suspend fun read(serialNumber: String) =
        readerConnections.value[serialNumber]?.read()

    override suspend fun readCn(serialNumber: String) =
        readerConnections.value[serialNumber]?.readCn()

    override suspend fun readPw(serialNumber: String) =
        readerConnections.value[serialNumber]?.readPw()

    /**
     * Writes give false when no connection has this serial number.
     */
    override suspend fun write(serialNumber: String, data: ByteArray) =
        readerConnections.value[serialNumber]?.write(data) ?: false

    override suspend fun writeCn(serialNumber: String, data: ByteArray) =
        readerConnections.value[serialNumber]?.writeCn(data) ?: false
}
