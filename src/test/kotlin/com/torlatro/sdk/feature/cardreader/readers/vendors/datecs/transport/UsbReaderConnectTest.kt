package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

@RunWith(RobolectricTestRunner::class)
class UsbReaderConnectTest {
    @Test
    fun `a reader plugged in over USB connects and talks encrypted with its known key`() = runBlocking {
        val reader = SimulatedReader(key = ByteArray(32) { it.toByte() })
        val usb = reader.plugIn(usbAttached = true)
        val context = RuntimeEnvironment.getApplication()
        val connection = withTimeout(10_000) { TransportReaderWriterRepository.create(context).connections.first { it.isNotEmpty() } }.values.single()
        assertEquals(reader.serial, connection.info.serialNumber)
        assertEquals(listOf(ReaderTransportType.Usb(usb.device)), connection.transportTypes.value)
        val transport = ReaderTransport.FactoryImpl(context).create(connection)
        val encryption = ChannelEncryptionImpl(SecretKeySpec(reader.key, "AES"))
        assertEquals(0, (transport.send(CommandBuilder(2, 2049).data(encryption.kcv).build(), false, 3000) as Send.Successful).response.status)
        transport.setEncryption(encryption)
        val info = transport.send(CommandBuilder(3, 257).data(byteArrayOf(0xC1.toByte())).build(), true, 3000) as Send.Successful
        assertEquals(reader.serial, info.response.toDeviceInfo().serial)
        transport.close()
    }
}
