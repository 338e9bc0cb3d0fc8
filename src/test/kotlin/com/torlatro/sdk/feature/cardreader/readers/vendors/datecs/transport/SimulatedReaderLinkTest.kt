package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGeneratorImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequest
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequestsRepository
import javax.crypto.spec.SecretKeySpec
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
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

@RunWith(RobolectricTestRunner::class)
class SimulatedReaderLinkTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun ReaderTransport.ask(sequence: Int, code: Int, data: ByteArray = ByteArray(0), encrypt: Boolean = false): CroneCommand =
        runBlocking { send(CommandBuilder(sequence.toShort(), code).data(data).build(), encrypt, 3000) }
            .let { (it as Send.Successful).response.also { reply -> assertEquals(sequence, reply.sequence.toInt()) } }

    private val CroneCommand.data get() = ByteArray(size) { this[it] }

    @Test
    fun `a reader found over Bluetooth pairs and then talks encrypted`() {
        val reader = SimulatedReader().also { it.plugIn() }
        val connections = TransportReaderWriterRepository.create(context).connections
        val connection = runBlocking {
            launch { BluetoothConnectionRequestsRepository.create().requests.send(BluetoothConnectionRequest.Add(reader.address, ReaderModel.DatecsV3)) }
            withTimeout(10_000) { connections.first { it.isNotEmpty() } }.values.single()
        }
        assertEquals(
            ReaderInfo(reader.serial, ReaderModel.DatecsV3, ReaderColor.White, reader.address, reader.softwareVersionCode, reader.firmwareVersion),
            connection.info,
        )
        val transport = ReaderTransport.FactoryImpl(context).create(connection)
        assertArrayEquals(byteArrayOf(0), transport.ask(3, 258).data)

        val app = DatecsSecretGeneratorImpl()
        assertTrue(app.remotePublicKey(transport.ask(4, 2049, app.publicKey).data.copyOfRange(2, 35)))
        app.remoteConfirmValue(transport.ask(5, 2050, app.confirmValue()).data)
        val nonce = transport.ask(6, 2051, app.nonce).data
        assertFalse(app.validate(nonce.copyOf().also { it[0] = (it[0] + 1).toByte() }))
        assertTrue(app.validate(nonce))
        assertEquals(0, transport.ask(7, 2052).status)
        assertEquals(reader.displayedCode, app.confirmCode())
        reader.pressOnReader(app.confirmCode())
        assertEquals(32932 to 0, runBlocking { transport.events.receive() }.let { it.command to it.status })
        assertEquals(0, transport.ask(8, 2053, byteArrayOf(1) + app.secretKCV()).status)

        transport.setEncryption(ChannelEncryptionImpl(SecretKeySpec(app.secret(), "AES")))
        assertEquals(reader.serial, transport.ask(9, 257, byteArrayOf(0xC1.toByte()), encrypt = true).toDeviceInfo().serial)
        runBlocking { transport.close() }
    }
}
