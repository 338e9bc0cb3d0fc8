/*
 * Runs a SimulatedReader through the SDK's own connection path. A Bluetooth connection request
 * reaches TransportReaderWriterRepository, whose connections state yields one connection, and
 * ReaderTransport.FactoryImpl wraps that connection into a ReaderTransport. The tests exchange
 * Crone commands through ask, which sends with a 3000 timeout and checks the reply's sequence.
 * They cover first pairing ending in an encrypted channel, reconnecting a reader whose key is
 * already stored, and a reader moving from USB to Bluetooth. Sequence numbers rise by one per
 * request within each test.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGeneratorImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequest
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequestsRepository
import com.torlatro.stubs.AndroidKeyStoreStandIn
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

@RunWith(RobolectricTestRunner::class)
class SimulatedReaderLinkTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Sends one request and returns its reply. Any result other than Send.Successful fails the
     * cast, and a reply whose sequence differs from the one sent fails the assertion.
     */
    private fun ReaderTransport.ask(sequence: Int, code: Int, data: ByteArray = ByteArray(0), encrypt: Boolean = false): CroneCommand =
        runBlocking { send(CommandBuilder(sequence.toShort(), code).data(data).build(), encrypt, 3000) }
            .let { (it as Send.Successful).response.also { reply -> assertEquals(sequence, reply.sequence.toInt()) } }

    /**
     * Copies the command's bytes 0 until size into a new array through its indexer.
     */
    private val CroneCommand.data get() = ByteArray(size) { this[it] }

    /** The reader, asked for over Bluetooth, is connected through the SDK's own link factories. */
    private fun connect(reader: SimulatedReader): ReaderTransport {
        reader.plugIn()
        val connections = TransportReaderWriterRepository.create(context).connections
        // A launched child sends the request while the parent waits, at most 10 seconds, for the
        // first non-empty connections map. runBlocking returns only when both have finished.
        val connection = runBlocking {
            launch { BluetoothConnectionRequestsRepository.create().requests.send(BluetoothConnectionRequest.Add(reader.address, ReaderModel.DatecsV3)) }
            withTimeout(10_000) { connections.first { it.isNotEmpty() } }.values.single()
        }
        // The connection's info must already carry the reader's serial, model, address and
        // versions as the simulated reader reports them, with the colour White.
        assertEquals(
            ReaderInfo(reader.serial, ReaderModel.DatecsV3, ReaderColor.White, reader.address, reader.softwareVersionCode, reader.firmwareVersion),
            connection.info,
        )
        return ReaderTransport.FactoryImpl(context).create(connection)
    }

    @Test
    fun `a reader found over Bluetooth pairs and then talks encrypted`() {
        val reader = SimulatedReader()
        val transport = connect(reader)
        // Code 258 with sequence 3 is expected to reply with the single data byte 0.
        assertArrayEquals(byteArrayOf(0), transport.ask(3, 258).data)

        val app = DatecsSecretGeneratorImpl()
        // The reply's bytes 2 to 34, 33 in all, are passed to remotePublicKey, which must accept
        // them.
        assertTrue(app.remotePublicKey(transport.ask(4, 2049, app.publicKey).data.copyOfRange(2, 35)))
        app.remoteConfirmValue(transport.ask(5, 2050, app.confirmValue()).data)
        val nonce = transport.ask(6, 2051, app.nonce).data
        // A nonce with its first byte changed must fail validation before the real nonce passes.
        assertFalse(app.validate(nonce.copyOf().also { it[0] = (it[0] + 1).toByte() }))
        assertTrue(app.validate(nonce))
        assertEquals(0, transport.ask(7, 2052).status)
        // Both sides must arrive at the same code: the simulated reader's displayed code must
        // equal the app's confirmCode.
        assertEquals(reader.displayedCode, app.confirmCode())
        reader.pressOnReader(app.confirmCode())
        // Confirming on the reader arrives as an unsolicited event, code 32932 with status 0, on
        // the events channel rather than as a reply.
        assertEquals(32932 to 0, runBlocking { transport.events.receive() }.let { it.command to it.status })
        // The last pairing step sends a 1 followed by the secret's check value.
        assertEquals(0, transport.ask(8, 2053, byteArrayOf(1) + app.secretKCV()).status)

        // From here on, requests with encrypt = true go out under the key the app derived. Getting
        // back the serial from a device-info request for tag 0xC1 shows the reader holds the same
        // key.
        transport.setEncryption(ChannelEncryptionImpl(SecretKeySpec(app.secret(), "AES")))
        assertEquals(reader.serial, transport.ask(9, 257, byteArrayOf(0xC1.toByte()), encrypt = true).toDeviceInfo().serial)
        runBlocking { transport.close() }
    }

    @Test
    fun `a paired reader is woken and its stored key verified`() {
        AndroidKeyStoreStandIn.install()
        // A reader that already holds a 32-byte key, at an address of its own.
        val reader = SimulatedReader(address = "00:11:22:33:44:66", key = ByteArray(32) { it.toByte() })
        val storage = Storage.create(context, "device")
        val capabilities = ReaderCapabilities(true, true, true, false, false)
        val software = ReaderSoftwareInfo(reader.softwareVersionCode, "1.1.0.65", reader.firmwareVersion)
        // Storage is filled as a finished pairing would leave it: the reader's info under its
        // address, and its key in encryptionKeys.
        storage.readers.replace(reader.address, CardReaderInfo(ReaderModel.DatecsV3, "Reader", ReaderColor.White, reader.serial, capabilities, software))
        storage.encryptionKeys.add(reader.address, reader.key!!)
        val transport = connect(reader)

        // wakeUp must report success, and the simulated reader must then be awake.
        assertTrue(runBlocking { transport.wakeUp() } && reader.awake)
        val encryption = storage.encryptionKeys.encryption(reader.address)!!
        // The stored key's check value is sent with code 2049 and must be answered with status 0
        // before encryption is switched on.
        assertEquals(0, transport.ask(2, 2049, encryption.kcv).status)
        transport.setEncryption(encryption)
        assertEquals(reader.serial, transport.ask(3, 257, byteArrayOf(0xC1.toByte()), encrypt = true).toDeviceInfo().serial)
        runBlocking { transport.close() }
    }

    @Test
    fun `a reader connected over USB comes back over Bluetooth once unplugged`() {
        val reader = SimulatedReader()
        // plugIn with usbAttached returns a handle whose detach later unplugs the reader.
        val usb = reader.plugIn(usbAttached = true)
        val connections = TransportReaderWriterRepository.create(context).connections
        // The transport types of the single connection; null while there is no connection or more
        // than one.
        fun transports() = connections.value.values.singleOrNull()?.transportTypes?.value?.map { it.transportType }
        // True once the repository has logged, under its own tag, a message that mentions
        // Bluetooth and ends with "is skipped".
        fun skipped() = ShadowLog.getLogsForTag("TransportReaderWriterRepository").any { "Bluetooth" in it.msg && it.msg.endsWith("is skipped") }
        runBlocking {
            withTimeout(10_000) { connections.first { it.isNotEmpty() } }
            assertEquals(listOf(TransportType.Usb), transports())
            // Also asked for over Bluetooth: skipped while USB, of higher priority, is connected.
            launch { BluetoothConnectionRequestsRepository.create().requests.send(BluetoothConnectionRequest.Add(reader.address, ReaderModel.DatecsV3)) }
            // Waits at most 10 seconds for the skip to be logged; detaching any earlier would not
            // exercise the skip.
            withTimeout(10_000) { while (!skipped()) delay(50) }
            usb.detach()
            // The skipped Bluetooth candidate is tried again and the reader comes back over it.
            withTimeout(15_000) { while (transports() != listOf(TransportType.Bluetooth)) delay(50) }
        }
        // The connection now over Bluetooth still identifies the same reader.
        assertEquals(reader.serial, connections.value.values.single().info.serialNumber)
    }
}
