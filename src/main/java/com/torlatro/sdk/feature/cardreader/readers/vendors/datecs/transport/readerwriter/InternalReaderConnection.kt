/*
 * Merges every transport link of one reader into a single connection. Each added link gets
 * coroutines that pump its reads into shared buffered channels, so callers read one stream
 * whichever link delivered the bytes. The link list is kept sorted by ascending transport
 * priority, and writes go to its first entry. A mutex serialises list changes and writes, and each
 * change republishes the transport types flow. disconnectAndClose cancels this scope's job,
 * disconnects every link and closes the channels, after which the read methods return null.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.io.toHexString
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Represents a Datecs reader (even if there are multiple connections available)
 */
internal class InternalReaderConnection(
    ioDispatcher: CoroutineDispatcher,
    parentJob: Job,
    val readerInfo: ReaderInfo
) : CoroutineScope {
    /**
     * The job is a child of parentJob, so cancelling the parent stops every read loop, while
     * cancelling this job in disconnectAndClose leaves the parent running.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job(parentJob)

    val id = UUID.randomUUID().toString()
    private val logger = Log.get("ConnectedReader[TransportReaderWriterRepository]")

    /**
     * Kotlin's Mutex is not reentrant, which is why disconnectFromDock calls a private overload
     * that takes no lock instead of re-entering the public deleteReaderWriter.
     */
    private val mutex = Mutex()
    private val activeReaderWriters: MutableStateFlow<List<ActiveReaderWriter>> =
        MutableStateFlow(emptyList())
    /**
     * With BUFFERED capacity, send suspends once the buffer is full, so a slow consumer throttles
     * the matching read loops rather than losing data.
     */
    private val readData: Channel<ByteArray> = Channel(Channel.BUFFERED)
    private val powerData: Channel<ByteArray> = Channel(Channel.BUFFERED)
    private val cnData: Channel<ByteArray> = Channel(Channel.BUFFERED)
    val transportTypes = MutableStateFlow<List<ReaderTransportType>>(emptyList())

    suspend fun addReaderWriter(
        readerWriter: TransportReaderWriter,
    ) {
        mutex.withLock {
            logger.d("Adding reader writer ${readerWriter.type}")
            val readJob = readInALoop("Data[${readerWriter.type}]", readData) { readerWriter.read() }
            // Only power-capable Bluetooth links get the power and cn loops; other links feed only
            // readData.
            val readPowerJob = if (readerWriter is BluetoothPowerTransportReaderWriter) {
                readInALoop("PowerData[${readerWriter.type}]", powerData) {
                    readerWriter.readPw()
                }
            } else {
                null
            }
            val readCnJob = if (readerWriter is BluetoothPowerTransportReaderWriter) {
                readInALoop("CnData[${readerWriter.type}]", cnData) { readerWriter.readCn() }
            } else {
                null
            }
            val activeReaderWriter = ActiveReaderWriter(readerWriter, readJob, readPowerJob, readCnJob)
            // sortedBy is stable and ascending: with existing priorities [1, 3], adding a
            // priority-2 link yields [1, 2, 3], and write still targets the priority-1 link.
            updateActiveReaderWriters(
                (activeReaderWriters.value + activeReaderWriter).sortedBy { it.type.priority }
            )
        }
    }

    private fun asTransportTypes(activeReaderWriters: List<ActiveReaderWriter>): List<ReaderTransportType> {
        return activeReaderWriters.map { it.readerWriter.asTransportType }
    }

    suspend fun deleteReaderWriter(readerWriter: TransportReaderWriter) {
        mutex.withLock {
            logger.d("Deleting reader writer ${readerWriter.type}")
            val activeReaderWriter =
                activeReaderWriters.value.find { it.readerWriter == readerWriter } ?: return
            activeReaderWriter.disconnect()
            updateActiveReaderWriters(activeReaderWriters.value - activeReaderWriter)
        }
    }

    suspend fun disconnectAndClose(): Boolean {
        mutex.withLock {
            logger.d("Disconnecting and closing $readerInfo")
            // Cancelling the scope first stops every loop before the channels close, so no loop
            // sends into a closed channel; the later per-link cancelAndJoin calls then return at
            // once.
            coroutineContext.job.cancelAndJoin()
            activeReaderWriters.value.forEach { it.disconnect() }
            updateActiveReaderWriters(emptyList())
            readData.close()
            powerData.close()
            // close returns true only for the call that closed the channel, so a second
            // disconnectAndClose returns false.
            return cnData.close()
        }
    }

    suspend fun disconnectFromDock() {
        mutex.withLock {
            deleteReaderWriter(TransportType.Dock)
        }
    }

    /**
     * Takes no lock and reads the current snapshot; writeCn calls it while already holding the
     * mutex.
     */
    fun getPowerTransportReaderWriter(): BluetoothPowerTransportReaderWriter? {
        return activeReaderWriters.value.map { it.readerWriter }
            .filterIsInstance<BluetoothPowerTransportReaderWriter>().firstOrNull()
    }

    suspend fun hasReaderWriters(): Boolean {
        return mutex.withLock {
            activeReaderWriters.value.isNotEmpty()
        }
    }

    suspend fun isTransportHigherOrEqualPriority(type: TransportType): Boolean {
        return mutex.withLock {
            // With no links the answer is false; otherwise only the first, lowest priority value
            // link is compared.
            val first = activeReaderWriters.value.firstOrNull() ?: return false
            first.readerWriter.type.priority >= type.priority
        }
    }

    suspend fun read(): ByteArray? {
        // receiveCatching yields null once the channel is closed and drained instead of throwing.
        return readData.receiveCatching().getOrNull()
    }

    suspend fun readCn(): ByteArray? {
        return cnData.receiveCatching().getOrNull()
    }

    private fun readInALoop(
        name: String,
        channel: Channel<ByteArray>,
        read: suspend () -> ByteArray?
    ): Job = launch {
        // An IOException ends only this loop, and a null read is retried after one second.
        // Cancellation is not an IOException, so it still stops the loop.
        while (true) {
            // A link closed under the loop (USB detach) ends this loop only; the disconnection
            // flow then removes the reader writer.
            val data = try { read() } catch (e: IOException) { logger.e("$name closed: ${e.message}"); return@launch }
            if (data != null) {
                logger.d("$name is received: ${data.toHexString()}")
                channel.send(data)
            } else {
                logger.e("$name is null")
                delay(1000)
            }
        }
    }

    suspend fun readPw(): ByteArray? {
        return powerData.receiveCatching().getOrNull()
    }

    /**
     * Both flows are set together, and every caller holds the mutex, so observers never see the
     * list and types out of step.
     */
    private fun updateActiveReaderWriters(activeReaderWriters: List<ActiveReaderWriter>) {
        this.activeReaderWriters.value = activeReaderWriters
        transportTypes.value = asTransportTypes(activeReaderWriters)
    }

    suspend fun write(data: ByteArray): Boolean {
        mutex.withLock {
            // Writes go only to the first link, and nothing falls back to another link if it
            // fails.
            val readerWriter = activeReaderWriters.value.firstOrNull()?.readerWriter ?: return false
            logger.d("Writing data to ${readerInfo.serialNumber} with type ${readerWriter.type}. Data: ${data.toHexString()} ")
            return readerWriter.write(data)
        }
    }

    suspend fun writeCn(data: ByteArray): Boolean {
        mutex.withLock {
            logger.d("Writing cn data to $readerInfo")
            // Returns false when no power-capable link is attached.
            return getPowerTransportReaderWriter()?.writeCn(data) ?: return false
        }
    }

    /**
     * Removes and disconnects every link of the given type, not just one. The caller must already
     * hold the mutex.
     */
    private suspend fun deleteReaderWriter(transportType: TransportType) {
        activeReaderWriters
            .value
            .filter { it.readerWriter.type == transportType }
            .forEach { it.disconnect() }
        updateActiveReaderWriters(activeReaderWriters.value.filter { it.readerWriter.type != transportType })
    }

    private class ActiveReaderWriter(
        val readerWriter: TransportReaderWriter,
        val readJob: Job,
        val readPowerJob: Job?,
        val readCnJob: Job?
    ) {
        /**
         * Stops the loops before closing the link so that no loop keeps reading from a closed
         * link.
         */
        suspend fun disconnect() {
            readJob.cancelAndJoin()
            readPowerJob?.cancelAndJoin()
            readCnJob?.cancelAndJoin()
            readerWriter.disconnect()
        }

        val type: TransportType
            get() = readerWriter.type
    }
}
