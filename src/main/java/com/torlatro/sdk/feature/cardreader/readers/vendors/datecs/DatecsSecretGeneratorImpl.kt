/*
 * Runs the host side of a key exchange and confirmation handshake with the reader unit. Each
 * instance lazily creates one EC key pair and one random nonce, and derives an ECDH secret from
 * the unit's public key. It turns that secret into a 32-byte AES key with HKDF-SHA256. Calls must
 * come in order: remotePublicKey, then nonce, confirmValue and remoteConfirmValue, then validate
 * with the unit's nonce, and only then confirmCode. A step whose field is still null throws
 * IllegalStateException.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Security
import java.security.SecureRandom
import javax.crypto.KeyAgreement
import org.spongycastle.crypto.digests.SHA256Digest
import org.spongycastle.crypto.engines.AESEngine
import org.spongycastle.crypto.generators.HKDFBytesGenerator
import org.spongycastle.crypto.macs.CMac
import org.spongycastle.crypto.params.HKDFParameters
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.jce.ECNamedCurveTable
import org.spongycastle.jce.interfaces.ECPublicKey
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec
import org.spongycastle.jce.spec.ECPublicKeySpec

internal class DatecsSecretGeneratorImpl : DatecsSecretGenerator {
    init {
        // At position one this provider is picked by the provider-less KeyAgreement.getInstance
        // call in createSharedSecret; if a provider with the same name is already installed, the
        // list stays unchanged.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    private val keyPair = lazy {
            try {
                val ecParameterSpec: ECNamedCurveParameterSpec = ECNamedCurveTable.getParameterSpec(CURVE_NAME)

                KeyPairGenerator.getInstance(ALGORYTHM, PROVIDER).let {
                    it.initialize(ecParameterSpec)
                    it.generateKeyPair()
                }
            } catch (e: ClassCastException) {
                throw AssertionError("Unexpected public key type")
            }
        }

    private val ourNonce = lazy {
        ByteArray(AES_BLOCK_SIZE).also {
            SecureRandom().nextBytes(it)
        }
    }

    /**
     * Derived once, on first read, with an empty salt and info "ENC", so a later remotePublicKey
     * call changes secret but not this cached key; while secret is null the block throws, and
     * Kotlin lazy retries on the next read.
     */
    private val aesKey = lazy {
        val sec = secret ?: throw IllegalStateException("Secret must be generated first")

        val eskEmpty = ByteArray(0)
        val info = "ENC".toByteArray()

        val hkdf = HKDFBytesGenerator(SHA256Digest())
        val hkdfParams = HKDFParameters(sec, eskEmpty, info)

        hkdf.init(hkdfParams)
        ByteArray(32).also {
            hkdf.generateBytes(it, 0, it.size)
        }
    }

    private var secret: ByteArray? = null
    private var remotePublicKey: ByteArray? = null
    private var remoteNonce: ByteArray? = null
    private var remoteConfirmValue: ByteArray? = null

    /**
     * Returns the AES-CMAC keyed by nonce over pkA, then pkB, then one zero byte; swapping pkA and
     * pkB gives a different tag, so confirmValue and validate pass the keys in opposite orders.
     */
    fun f4(pkA: ByteArray, pkB: ByteArray, nonce: ByteArray): ByteArray {
        val cmac = CMac(AESEngine())

        cmac.init(KeyParameter(nonce))
        cmac.update(pkA, 0, pkA.size)
        cmac.update(pkB, 0, pkB.size)
        cmac.update(0x0)

        val res = ByteArray(AES_BLOCK_SIZE)
        cmac.doFinal(res, 0)
        return res
    }

    // Numeric comparison value built from the last four bytes of the MAC
    fun g2(pkA: ByteArray, pkB: ByteArray, nA: ByteArray, nB: ByteArray): Long {
        val cmac = CMac(AESEngine())

        cmac.init(KeyParameter(nA))
        cmac.update(pkA, 0, pkA.size)
        cmac.update(pkB, 0, pkB.size)
        cmac.update(nB, 0, nB.size)

        val res = ByteArray(AES_BLOCK_SIZE)
        cmac.doFinal(res, 0)

        // Big-endian unsigned read of the last four MAC bytes; masking with 0xFF stops sign
        // extension, e.g. hex bytes 12 34 56 78 give 305419896, which confirmCode reduces to
        // 419896.
        val i = ((res[res.size - 4].toLong() and 0xFF) shl 24) or
                ((res[res.size - 3].toLong() and 0xFF) shl 16) or
                ((res[res.size - 2].toLong() and 0xFF) shl 8) or
                (res[res.size - 1].toLong() and 0xFF)
        return i
    }

    override fun remoteConfirmValue(value: ByteArray) {
        remoteConfirmValue = value
    }

    override fun remotePublicKey(publicKey: ByteArray): Boolean {
        try {
            this.secret = createSharedSecret(publicKey)
            // Kept without its leading byte, the form that f4 and g2 pair with our raw X
            // coordinate; this only runs if the shared secret was computed without throwing.
            this.remotePublicKey = publicKey.drop(1).toByteArray()
        } catch (e: IllegalArgumentException) {
            Log.DatecsReaderV2.e("Invalid public key from the unit", e)
            return false
        }
        return true
    }

    override fun secret(): ByteArray = aesKey.value

    override fun secretKCV(): ByteArray = kcv(aesKey.value)

    /**
     * Withheld until remotePublicKey has succeeded, so the nonce is never handed out before the
     * peer's key is known.
     */
    override val nonce: ByteArray
        get() = ourNonce.value.takeIf { remotePublicKey != null }
            ?: throw IllegalStateException("Pair public key value must be specified first")

    override fun validate(pairNonce: ByteArray): Boolean {
        val pkA = remotePublicKey
            ?: throw IllegalStateException("Remote public key value must be specified first")

        val publicKey = keyPair.value.public
        val pkB = (publicKey as ECPublicKey)
            .q.rawXCoord.encoded

        // The remote key leads and ours follows, the mirror of confirmValue.
        val pkAPairNonce = f4(pkA, pkB, pairNonce)

        // A missing confirm value counts as a mismatch, and remoteNonce is stored only on a match,
        // so confirmCode keeps throwing until a validation succeeds.
        if (remoteConfirmValue != null && remoteConfirmValue!!.contentEquals(pkAPairNonce)) {
            remoteNonce = pairNonce
            return true
        }

        return false
    }

    override fun confirmCode(): Int {
        val publicKey = keyPair.value.public
        val publicKeyBytes = (publicKey as ECPublicKey)
                .q.rawXCoord.encoded

        // g2 yields an unsigned 32-bit value, so modulo 1000000 it lies in 0..999999 and the Int
        // conversion cannot overflow.
        return (g2(publicKeyBytes,
                remotePublicKey ?: throw IllegalStateException("Remote public key value must be specified first"),
                ourNonce.value,
                remoteNonce ?: throw IllegalStateException("Remote nonce value must be specified first")
        ) % 1000000).toInt()
    }

    override fun confirmValue(): ByteArray {
        val publicKey = keyPair.value.public

        return f4((publicKey as ECPublicKey).q.rawXCoord.encoded, remotePublicKey
            ?: throw IllegalStateException("Remote public key value must be specified first"),
            ourNonce.value
        )
    }

    /**
     * Encrypts the fixed KCV_INPUT block with the key and keeps the first three ciphertext bytes;
     * keys of any size but 32 bytes are rejected first.
     */
    fun kcv(key: ByteArray): ByteArray {
        if (key.size != 32) {
            throw IllegalArgumentException("Invalid key size. Must be 256 bits")
        }

        val cipher = AESEngine()
        val cipherKey = KeyParameter(key)

        cipher.init(true, cipherKey)

        val res = ByteArray(AES_BLOCK_SIZE)
        cipher.processBlock(KCV_INPUT, 0, res, 0)

        return res.take(3).toByteArray()
    }

    /**
     * Decodes the unit's point on the named curve and runs one ECDH phase against our private key,
     * giving the raw secret that aesKey feeds to HKDF.
     */
    fun createSharedSecret(publicKey: ByteArray): ByteArray {
        val curveParams = ECNamedCurveTable.getParameterSpec(CURVE_NAME)
        val point = curveParams.curve.decodePoint(publicKey)

        val publicKeySpec = ECPublicKeySpec(point, curveParams)
        val keyFactory = KeyFactory.getInstance(ALGORYTHM, PROVIDER)

        val keyAgreement = KeyAgreement.getInstance(ALGORYTHM)
        keyAgreement.init(keyPair.value.private)
        keyAgreement.doPhase(keyFactory.generatePublic(publicKeySpec), true)
        return keyAgreement.generateSecret()
    }

    override val publicKey: ByteArray
        get() {
            val publicKey = keyPair.value.public
            val point = (publicKey as ECPublicKey).q

            // One prefix byte followed by X copied from offset 1, so the encoded X must fit in the
            // remaining 32 bytes.
            val byteArray = ByteArray(33)
            // Compressed point prefix: 0x03 for odd Y, 0x02 for even Y
            byteArray[0] = (if (point.affineYCoord.encoded.last() % 2 != 0) 3 else 2).toByte()

            point.affineXCoord.encoded.forEachIndexed { index, byte ->
                byteArray[index + 1] = byte
            }

            return byteArray
        }
}
