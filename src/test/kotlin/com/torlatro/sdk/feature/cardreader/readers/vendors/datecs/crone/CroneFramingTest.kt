/*
 * Checks the Crone framing layer byte by byte. It covers a command built by CommandBuilder, its
 * plain and AES-encrypted request containers, and how ResponseContainer parses them back. It also
 * covers the sequence counter, the data collector that assembles frames from partial input, and
 * the parsing of a device-info reply into identity, software and battery. Expected values come
 * from hand-written bytes or from an independent Cipher, so the containers are not checked only
 * against their own output.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CroneFramingTest {

    /**
     * A 32-byte key with bytes 0 to 31, so AES-256.
     */
    private val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")
    /**
     * Sequence 5, code 257 and two data bytes; the first and third tests both use this command.
     */
    private val command = CommandBuilder(5, 257).data(byteArrayOf(0xC1.toByte(), 0xC2.toByte())).build()

    @Test
    fun `plain and encrypted containers carry the command there and back`() {
        val raw = command.rawData()
        // Nine bytes are expected: 257 (0x0101) as 1, 1, then the sequence 5, then 0, 0, the data
        // length 2, the two data bytes, and an XOR checksum over the first eight.
        assertArrayEquals(byteArrayOf(1, 1, 5, 0, 0, 2, 0xC1.toByte(), 0xC2.toByte(), raw.calculateXorChecksum(0, 8)), raw)

        val plain = RequestContainer.wrap(raw).rawData()
        assertArrayEquals(byteArrayOf(0x11, 0x00), plain.copyOf(2))
        // The plain container puts the 9-byte command after a 6-byte header that carries the
        // length at offset 4. It ends in one XOR checksum byte, giving 6 + 9 + 1 = 16 bytes.
        assertEquals(raw.size, plain.u16(4))
        assertEquals(6 + raw.size + 1, plain.size)
        assertEquals(plain.calculateXorChecksum(0, plain.size - 1), plain.last())
        val plainBack = ResponseContainer.wrap(plain) as PlainResponseContainer
        assertTrue(plainBack.isValid())
        assertArrayEquals(raw, plainBack.toCommand().rawData())

        val encryption = ChannelEncryptionImpl(key)
        val encrypted = RequestContainer.wrap(encryption, 0, command.sequence, raw).rawData()
        // The encrypted header carries the sequence 5 and the payload length 16, which is the 9
        // command bytes padded to one AES block.
        assertArrayEquals(byteArrayOf(0x11, 0x80.toByte(), 5, 0, 0, 16), encrypted.copyOf(6))
        val cipher = Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ByteArray(16))) }
        // copyOf(16) pads the command with zeros to one block. CBC with a zero IV and no padding
        // must then reproduce bytes 6 to 21 exactly.
        assertArrayEquals(cipher.doFinal(raw.copyOf(16)), encrypted.copyOfRange(6, 22))
        val encryptedBack = ResponseContainer.wrap(encrypted) as EncryptedResponseContainer
        assertTrue(encryptedBack.isValid())
        val decrypted = encryptedBack.decrypt(encryption)
        assertTrue(decrypted.isValid())
        assertArrayEquals(raw, decrypted.toCommand().rawData())
    }

    @Test
    fun `request numbers run from 1 to 127 and wrap to 1`() {
        val sequence = SequenceNumberImpl()
        // 253 calls give 2..127 (126 values) followed by 1..127 (127 values). The first call
        // already returns 2, and after 127 the counter goes back to 1, never to 0.
        assertEquals((2..127).toList() + (1..127).toList(), List(253) { sequence.nextValue().toInt() })
    }

    @Test
    fun `short frames and bad checksums are rejected`() {
        val raw = command.rawData()
        val collector = CroneDataCollectorV1()
        // The bytes are fed in two pieces: after the first 4 the frame is not ready, and the rest
        // must complete a frame that is valid.
        val twice = raw + raw
        assertEquals(4, collector.append(twice, 0, 4))
        assertFalse(collector.isReady)
        assertEquals(raw.size, collector.append(twice, 4, twice.size - 4))
        assertTrue(collector.isReady && collector.build().isValid)

        // Byte 7 is the second data byte, 0xC2; zeroing it makes the stored checksum no longer
        // match.
        val corrupt = raw.copyOf().also { it[7] = 0 }
        assertFalse(CroneDataCollectorV1().apply { append(corrupt, 0, corrupt.size) }.build().isValid)

        val plain = RequestContainer.wrap(raw).rawData()
        // Dropping the last byte removes the checksum, and zeroing byte 8 (the sequence 5, just
        // after the 6-byte header) breaks it; both frames must parse as invalid.
        assertFalse(ResponseContainer.wrap(plain.copyOf(plain.size - 1)).isValid())
        assertFalse(ResponseContainer.wrap(plain.copyOf().also { it[8] = 0 }).isValid())
        val encrypted = RequestContainer.wrap(ChannelEncryptionImpl(key), 0, 5, raw).rawData()
        val otherKey = ChannelEncryptionImpl(SecretKeySpec(ByteArray(32), "AES"))
        // A frame decrypted with a key other than the one that encrypted it must not pass
        // validation.
        assertFalse((ResponseContainer.wrap(encrypted) as EncryptedResponseContainer).decrypt(otherKey).isValid())
    }

    @Test
    fun `device info reply gives the reader's identity, software and battery`() {
        // Builds tag-length-value items with a one-byte tag and a one-byte length, so each value
        // here must be under 256 bytes.
        fun tlv(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte(), value.size.toByte()) + value
        val reply = CommandBuilder(1, 257).data(
            tlv(0xC1, "0123456789".toByteArray()) +
                tlv(0xC2, "zalsaVel Card Reader Three".toByteArray()) +
                tlv(0xC3, byteArrayOf(1, 1, 0, 62)) +
                tlv(0xC4, byteArrayOf(0x0B)) +
                tlv(0xC5, byteArrayOf(80, 1)) +
                tlv(0xC9, "3.2.1".toByteArray()) +
                tlv(0xCB, ByteArray(12)) +
                tlv(0xCC, byteArrayOf(2)) +
                tlv(0xD3, byteArrayOf(0, 0x11, 0x22, 0x33, 0x44, 0x55)),
        ).build()

        val info = reply.toDeviceInfo()
        assertEquals("0123456789", info.serial)
        assertEquals("zalsaVel Card Reader Three", info.hardwareModel)
        // The single 0xCC byte 2 maps to Black.
        assertEquals(ReaderColor.Black, info.readerColor.toReaderColor())
        // The six 0xD3 bytes come out as colon-separated hex pairs.
        assertEquals("00:11:22:33:44:55", info.bluetoothAddress)
        // The bytes 1, 1, 0, 62 read big-endian give 16777216 + 65536 + 0 + 62 = 16842814. Joined
        // with dots, the same bytes give 1.1.0.62.
        assertEquals(16_842_814L, info.software?.softwareVersionCode)
        assertEquals("1.1.0.62", info.software?.softwareVersionName)
        assertEquals("3.2.1", info.software?.firmwareVersion)
        // The single capability byte 0x0B yields these three flags.
        assertTrue(info.capabilities!!.hasMagstripe && info.capabilities!!.hasContactless && info.capabilities!!.isIntegratedReader)
        // The two battery bytes 80, 1 give a Charging state at level 80.
        assertEquals(80, (info.batteryState as ReaderBatteryState.Charging).level)
        // The 0xCB value is twelve zero bytes, so the KSN size of 12 can only come from its
        // length.
        assertEquals(12, info.dukptKsnSize)
        assertEquals(0, info.safTag)
    }
}
