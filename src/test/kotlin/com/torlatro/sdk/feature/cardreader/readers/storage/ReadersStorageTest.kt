package com.torlatro.sdk.feature.cardreader.readers.storage

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.stubs.AndroidKeyStoreStandIn
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReadersStorageTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun configurationIsKeptPerReaderAndUser() {
        // One command template whose AMOUNT parameter has a fixed length of 6 digits, with the
        // checksum flag set.
        val command = ParametrisedCommand.parse(
            JSONObject("""{"HEX":"A0[AMOUNT]0B","PARAMETERS":{"AMOUNT":{"FIXED_LENGTH":6}},"HAS_CHECKSUM":true}""")
        )
        val configuration = ReaderConfiguration.create(
            1_000L,
            ReaderSoftwareInfo(7L, "1.2", "3.4"),
            PinByPassSupported.Supported,
            ReaderSoftwareUpdate.Available,
            mapOf("INIT_TRANSACTION" to NamedCommand.create(listOf(command), "ctx")),
            StoreAndForwardSupported.Supported,
        )
        // Stored under reader "reader", user "user", hash "hash" and the number 22.
        Storage.create(context, "device").configuration.store("reader", "user", "hash", 22, configuration)

        // A new storage over the same database restores it for that reader, user and user data.
        val storage = Storage.create(context, "device").configuration
        // The same four keys used when storing.
        val restored = storage.get("reader", "user", "hash", 22)!!
        assertEquals(
            listOf(1_000L, "1.2", "3.4", PinByPassSupported.Supported, ReaderSoftwareUpdate.Available, StoreAndForwardSupported.Supported),
            listOf(restored.timestamp, restored.softwareVersion, restored.firmwareVersion, restored.pinByPassSupport, restored.softwareUpdate, restored.storeAndForwardSupport),
        )
        val named = restored.namedCommands.getValue("INIT_TRANSACTION")
        assertEquals("ctx", named.context)
        // Amounts go out as packed decimal digits, right-aligned in the parameter's field.
        val bytes = named.commands.single().builder().param("AMOUNT", NumericSequence.of(1234)).build()
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 0x00, 0x12, 0x34, 0x0B), bytes)
        // A changed hash or a different user finds nothing under the same reader.
        assertNull(storage.get("reader", "user", "changed", 22))
        assertNull(storage.get("reader", "other", "hash", 22))
        // Lookup by reader alone still finds the stored configuration.
        assertNotNull(storage.get("reader"))
    }

    @Test
    fun pairedReadersAreListedUntilForgotten() {
        val readers = Storage.create(context, "device").readers
        val capabilities = ReaderCapabilities(true, true, false, false, false)
        val v3 = CardReaderInfo(ReaderModel.DatecsV3, "Reader 1", ReaderColor.Black, "S1", capabilities, ReaderSoftwareInfo(9L, "2.0", "4.1", "bt"), 12, 3)
        readers.replace("AA:01", v3)
        readers.replace("AA:02", CardReaderInfo(ReaderModel.DatecsV2, "Reader 2", ReaderColor.White, "S2", capabilities, ReaderSoftwareInfo(1L, "1", "1")))
        // Disabling keeps the entry stored but hides it from query.
        readers.disable("AA:02")

        val (tag, info) = readers.query().single()
        assertEquals("AA:01", tag)
        // Every field round-trips; capabilities are compared through their encoded long.
        assertEquals(
            listOf(ReaderModel.DatecsV3, "Reader 1", ReaderColor.Black, "S1", capabilities.encodeToLong(), v3.software, 12, 3),
            listOf(info.model, info.name, info.color, info.serial, info.capabilities.encodeToLong(), info.software, info.dukptKsnSize, info.safTag),
        )
        // Pairing a forgotten reader again lists it again.
        readers.replace("AA:02", v3)
        // Replacing a disabled reader lists it again, after AA:01.
        assertEquals(listOf("AA:01", "AA:02"), readers.query().map { it.first })
    }

    @Test
    fun channelKeysEncryptWithAesCbcUntilRemoved() {
        // Key bytes are 0 to 15; the plaintext is two 16-byte blocks.
        val key = ByteArray(16) { it.toByte() }
        val plain = ByteArray(32) { (it * 7).toByte() }
        // The reference cipher uses AES in CBC mode with no padding and an all-zero IV.
        val aes = Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
        }
        val expected = aes.doFinal(plain)
        // After doFinal the cipher returns to its initialized state, so this second call also
        // starts from the zero IV. Its first three bytes of an encrypted zero block are the
        // expected check value.
        val kcv = aes.doFinal(ByteArray(16)).copyOf(3)

        // The file-based storage over a BouncyCastle key store; a lambda, so each call builds a
        // new instance.
        val fileKeys = { EncryptionKeysStorageV14(context, "secret", KeyStore.getInstance("BouncyCastle")) }
        // Each pair is a writer plus a factory for a fresh reader of the same store.
        for ((keys, again) in listOf(
            Storage.create(context, "device").encryptionKeys to { Storage.create(context, "device").encryptionKeys },
            fileKeys() to fileKeys,
        )) {
            keys.add("reader", key)
            val channel = again().encryption("reader")!!
            val out = ByteArray(32)
            // 32 bytes in, 32 bytes out, and equal to the reference only because neither side
            // pads.
            channel.encrypt(plain, out = out)
            assertArrayEquals(expected, out)
            val back = ByteArray(32)
            channel.decrypt(out, out = back)
            assertArrayEquals(plain, back)
            assertArrayEquals(kcv, channel.kcv)

            keys.remove("reader")
            // A new instance finds no channel once the key is removed.
            assertNull(again().encryption("reader"))
        }
    }
}
