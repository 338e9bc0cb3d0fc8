/*
 * Finds connected Datecs readers whose serial is not in stored readers and, when wired direct pair
 * is enabled, offers each one as a direct-pair candidate once per USB attachment session. A
 * collector launched at construction maps each connections update to unpaired readers, emits
 * connections for sessions not yet in reportedSessions, and clears the replayed candidate once
 * that reader is no longer connected and unpaired. markDirectPairAsHandled records a session as
 * done and clears the candidate. Both paths change reportedSessions and the replay cache only
 * under the mutex.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb.DockedReaderDevicesRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext

internal class UnpairedConnectedReadersRepositoryImpl(
    ioDispatcher: CoroutineDispatcher,
    private val usbManager: UsbManager,
    private val dockedReaderDevicesRepository: DockedReaderDevicesRepository,
    private val readerWriterRepository: TransportReaderWriterRepository,
    private val wiredDirectPairEnabled: Boolean,
    private val storageProvider: () -> Storage?,
) : UnpairedConnectedReadersRepository, CoroutineScope {
    /**
     * A fresh Job means the collection launched in init is not tied to any caller's scope.
     */
    override val coroutineContext = ioDispatcher + Job()

    /**
     * With replay 1 and DROP_OLDEST, emit never suspends, and a late subscriber sees only the
     * newest candidate until the cache is reset.
     */
    override val directPairCandidates: MutableSharedFlow<ReaderConnection> = MutableSharedFlow(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private fun cachedDirectPairCandidate(): ReaderConnection? =
        directPairCandidates.replayCache.firstOrNull()

    private val logger = Log.get("UnpairedReadersRepository")

    private val mutex = Mutex()

    // USB attachment sessions for which a direct pair candidate was already reported or handled
    private var reportedSessions = setOf<UsbDeviceAttachmentSession>()

    /**
     * This must stay below mutex and reportedSessions, because initializers run in declaration
     * order and the collector uses both.
     */
    init {
        updateDirectPairCandidates()
    }

    /**
     * A session stays only while its device still reports the same id, so re-attaching a reader
     * gives a new id and it is offered again. A null current id also drops the session.
     */
    private suspend fun clearInvalidSessions() {
        val valid = mutableListOf<UsbDeviceAttachmentSession>()
        reportedSessions.forEach { session ->
            val attachedId = getAttachmentSessionId(session.usbDevice)
            if (session.sessionId == attachedId) {
                valid += session
            }
        }
        reportedSessions = valid.toSet()
    }

    /**
     * Docks have their session ids from the dock repository; other devices get them from the USB
     * manager.
     */
    private suspend fun getAttachmentSessionId(device: UsbDevice): String? {
        return if (device.isDock()) {
            dockedReaderDevicesRepository.dockSessionId(device)
        } else {
            usbManager.attachmentSessionId(device)
        }
    }

    /**
     * Returns null for connections with no active USB device or no session id, so such readers are
     * never offered.
     */
    private suspend fun getSession(connection: ReaderConnection): UsbDeviceAttachmentSession? {
        val device = connection.activeUsbDevice ?: return null
        val sessionId = getAttachmentSessionId(device) ?: return null
        return UsbDeviceAttachmentSession(device, sessionId)
    }

    /**
     * Returns false when storage is null. For example, with stored serials {A, B}, serial C is
     * unpaired and A is not.
     */
    private fun isReaderUnpaired(serial: String): Boolean {
        val readers = storageProvider()?.readers?.query()
            ?.map { it.second.serial }

        return readers != null && !readers.toSet().contains(serial)
    }

    /**
     * Connections without a session are dropped; if two share a session, toMap keeps the last.
     */
    private suspend fun Iterable<ReaderConnection>.toSessionConnectionsMap(): Map<UsbDeviceAttachmentSession, ReaderConnection> =
        mapNotNull { connection -> getSession(connection)?.let { session -> session to connection } }
            .toMap()

    private fun updateDirectPairCandidates() {
        // When disabled, nothing is collected and no candidate is ever emitted.
        if (!wiredDirectPairEnabled) return
        unpairedReaders()
            .onEach { connectedUnpaired ->
                mutex.withLock {
                    logger.d("New unpaired reader connections: $connectedUnpaired")
                    connectedUnpaired
                        .toSessionConnectionsMap()
                        .filterKeys { !reportedSessions.contains(it) }
                        .forEach { (session, connection) ->
                            logger.d("Reporting direct pair for reader: ${connection.info.serialNumber}")
                            directPairCandidates.emit(connection)
                            reportedSessions += session
                        }
                    val connectedSerials = connectedUnpaired.map { it.info.serialNumber }
                    val reportedSerial = cachedDirectPairCandidate()?.info?.serialNumber
                    // When nothing is cached, null is not in the list, so the reset simply runs on
                    // an empty cache.
                    if (reportedSerial !in connectedSerials) {
                        directPairCandidates.resetReplayCache()
                    }
                    // Pruning runs after reporting, so a session reported in this pass is checked
                    // against its device's current id right away.
                    clearInvalidSessions()
                }
            }
            .launchIn(this)
    }

    override suspend fun markDirectPairAsHandled(connection: ReaderConnection?) {
        mutex.withLock {
            // The return inside withLock still releases the mutex.
            if (!wiredDirectPairEnabled) return
            if (connection != null) {
                getSession(connection)
                    ?.also { logger.d("Marking reader ${connection.info.serialNumber} as direct pair is handled") }
                    ?.let { session -> reportedSessions += session }
            }
            // Resets even for a null connection, which dismisses the current candidate without
            // recording a session.
            directPairCandidates.resetReplayCache()
        }
    }

    /**
     * Storage is queried again for every connections update, so pairing a reader removes it on the
     * next update.
     */
    override fun unpairedReaders(): Flow<List<ReaderConnection>> =
        readerWriterRepository.connections
            .map { it.values.filter { reader -> isReaderUnpaired(reader.info.serialNumber) } }
}
