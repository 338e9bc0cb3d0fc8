/*
 * Stands in for the device: a model-3 card reader ("zalsaVel Card Reader Three") as the SDK meets it
 * over USB and Bluetooth LE, or the integrated terminal's card reader behind its pinpad link, which
 * carries bare commands, without containers or key (the fake links are in SimulatedLinks.kt). It
 * reads the containers and commands the app sends with the SDK's own crone classes and answers
 * from what it is sent; replies carry the request's code and sequence, events sequence 0, one
 * container per read.
 * - 257 device info: TLV with the tags asked for; 258 card status; 510 heartbeat; 1281/1289/1296
 *   display (kept in [display]; once a payment is over, the card is taken out: event 33172);
 *   256 reset: replies, then drops every link. Any other command
 *   (configuration, descriptor, update or auth batches) gets status 0.
 * - Pairing 2049-2054: the reader's half of ECDH P-256, HKDF and AES-CMAC (DatecsSecretGeneratorImpl
 *   holds the key pair); it checks the app's confirm against the app's nonce, shows the six-digit
 *   code in [displayedCode] and takes the user's answer on the reader from [pressOnReader] (event
 *   32932). FinalizeBonding with the KCV of the derived key keeps the key; VerifyKey (2049 with a
 *   3-byte KCV) checks a kept key. From either on, traffic is AES encrypted both ways.
 * - Payment, with the customer's [card] (see [Card]): a tip request (1033) is answered with the
 *   customer's pick, [tip], as tipping completed (1712); init transaction (1025: date, time,
 *   timeout, amount, tip, type) is followed, once [holdCard] is clear, by the card presented
 *   (33171 inserted, 33174 tapped, 33173 swiped), an offline PIN taken on the keypad (1178 PIN
 *   entry, 1183 per digit), a verification on the customer's phone (33182), then online auth
 *   required (1153, the card's EMV TLV with its store-and-forward data D6, and the amount 9F02).
 *   The issuer's answer (0x0402, tag 8A "00" approved) is followed by transaction completed (1154,
 *   8A added); a PIN capture (0x0420, for an online PIN) by the PIN taken and online PIN completed
 *   (1155); finishing offline (1032, the app approved it itself) by transaction completed with 8A
 *   "Y1". A cancel (1027, 1034) of a transaction in progress is followed by transaction completed
 *   (1154) without an issuer's answer. The amounts and the answer are kept in [payments].
 */
package stubs.reader

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGeneratorImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.EncryptedResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.PlainResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.RequestContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.ResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.frame
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.u16
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

class SimulatedReader(
    val serial: String = "3ZV00171234",
    val address: String = "00:11:22:33:44:55",
    /** AES key of an earlier pairing, if any. */
    @Volatile var key: ByteArray? = null,
    val softwareVersionCode: Long = 0x01010041,
    /** Reported in device info; a test sets the one an update installs. */
    @Volatile var firmwareVersion: String = "1.4.2",
) {
    /** Every command received, in order. */
    val received = CopyOnWriteArrayList<CroneCommand>()

    @Volatile var display: String? = null
    @Volatile var displayedCode: Int? = null
    @Volatile var cardInserted = false

    /**
     * A card as the reader reads it: entry mode (0 chip, 1 contactless, 2 swipe), verification
     * method (1 offline PIN, 2 online PIN, 3 signature, 4 none, 5 on the customer's device), PAN.
     */
    class Card(val entryMode: Int, val cvm: Int, val pan: String = "4111111111111111") {
        fun tlv(): ByteArray = tlv(0xCF, byteArrayOf(entryMode.toByte())) + tlv(0xC8, byteArrayOf(cvm.toByte())) +
            tlv(0x5A, hex(pan + "F".repeat(pan.length % 2))) + tlv(0xD6, saf())

        /** What the app checks before approving offline: TSI, TVR, AID, label, PAN length and last four digits. */
        private fun saf(): ByteArray = tlv(0x9B, hex("E800")) + tlv(0x95, ByteArray(5)) + tlv(0x84, hex("A0000000031010")) +
            tlv(0x50, "VISA CREDIT".toByteArray()) + tlv(0xD7, byteArrayOf(pan.length.toByte())) + tlv(0xD8, hex(pan.takeLast(4)))
    }

    /** One payment as the reader saw it: amount and tip from init (minor units), the issuer's answer (8A) once given. */
    class Payment(val amount: Long, val tip: Long) {
        @Volatile var answer: String? = null
    }

    @Volatile var card = Card(0, 1)
    /** While set, the customer holds the card back (using the payment screen first); cleared, the card is presented. */
    @Volatile var holdCard = false
    /** The tip the customer picks when the reader asks for one, in minor units. */
    @Volatile var tip = 0L
    val payments = CopyOnWriteArrayList<Payment>()

    /** Wake-up challenge on the cn characteristic; the app answers with it AES encrypted. */
    val cn = ByteArray(16).also { SecureRandom().nextBytes(it) }
    @Volatile var awake = false

    private val links = CopyOnWriteArrayList<Link>()
    @Volatile private var session: ChannelEncryption? = null
    private var pairing: DatecsSecretGeneratorImpl? = null
    private var appKey = ByteArray(0)
    private var appConfirm = ByteArray(0)
    private var appNonce = ByteArray(0)
    private var confirmed = false
    @Volatile private var paying = false
    private val customer = Executors.newSingleThreadExecutor { Thread(it, "customer").apply { isDaemon = true } }

    /**
     * One open link (a USB connection or a GATT connection); it carries whole containers, or, as
     * the integrated terminal's pinpad link ([plain]), bare commands.
     */
    inner class Link(internal val plain: Boolean = false) {
        internal val out = Channel<ByteArray>(Channel.UNLIMITED)
        val closed = CompletableDeferred<Unit>()
        private var buffer = ByteArray(0)

        @Synchronized
        fun write(bytes: ByteArray) {
            buffer += bytes
            while (buffer.size >= 6 && buffer.size >= 7 + buffer.u16(4)) {
                val size = 7 + buffer.u16(4)
                handle(this, buffer.copyOf(size))
                buffer = buffer.copyOfRange(size, buffer.size)
            }
        }

        /** The next container, or null once the link is closed. */
        suspend fun read(): ByteArray? = out.receiveCatching().getOrNull()

        fun close() {
            links -= this
            out.close()
            closed.complete(Unit)
        }
    }

    /** Opens a link; a new link starts a new session, unencrypted until the key is checked. */
    fun connect(plain: Boolean = false): Link = Link(plain).also { links += it; session = null }

    /** Drops every link, as the reader does when it restarts. */
    fun restart() = links.forEach { it.close() }

    /** Sends an unsolicited event. */
    fun event(code: Int, status: Int = 0, payload: ByteArray = ByteArray(0)) {
        links.lastOrNull()?.let { send(it, CroneCommand(frame(code, 0, status, payload)), session != null) }
    }

    /** The user compares [code] with the one on the screen and presses OK or Cancel on the reader. */
    fun pressOnReader(code: Int) {
        confirmed = code == displayedCode
        event(32932, if (confirmed) 0 else 18)
    }

    /** The app answers the cn challenge with it encrypted under the kept key. */
    fun wake(answer: ByteArray) {
        val expected = key?.let { ByteArray(cn.size).also { out -> encryption(it).encrypt(cn, out = out) } }
        awake = expected != null && expected.contentEquals(answer)
    }

    private fun encryption(key: ByteArray): ChannelEncryption = ChannelEncryptionImpl(SecretKeySpec(key, "AES"))

    private fun send(link: Link, command: CroneCommand, encrypted: Boolean) {
        if (link.plain) { link.out.trySend(command.rawData()); return }
        val encryption = if (encrypted) session ?: key?.let(::encryption) else null
        val container = encryption?.let { RequestContainer.wrap(it, 0, command.sequence, command.rawData()) }
            ?: RequestContainer.wrap(command.rawData())
        link.out.trySend(container.rawData())
    }

    private fun handle(link: Link, bytes: ByteArray) {
        val container = if (link.plain) null else ResponseContainer.wrap(bytes).takeIf { it.isValid() } ?: return
        val encrypted = container is EncryptedResponseContainer
        val request = when (container) {
            null -> CroneCommand(bytes)
            is PlainResponseContainer -> container.toCommand()
            is EncryptedResponseContainer ->
                container.decrypt(session ?: key?.let(::encryption) ?: return).takeIf { it.isValid() }?.toCommand() ?: return
        }
        if (!request.isValid) return
        received += request
        val data = ByteArray(request.size) { request[it] }
        fun reply(status: Int = 0, payload: ByteArray = ByteArray(0)) =
            send(link, CroneCommand(frame(request.command, request.sequence.toInt(), status, payload)), encrypted)

        when (request.command) {
            257 -> reply(payload = data.fold(ByteArray(0)) { info, tag -> info + deviceInfo(tag.toInt() and 0xFF) })
            258 -> reply(payload = byteArrayOf(if (cardInserted) 1 else 0))
            256 -> { reply(); restart() }
            1281, 1289, 1296 -> {
                display = when (request.command) {
                    1281 -> String(data, 2, data.size - 2)
                    1289 -> String(data)
                    else -> "screen ${data.firstOrNull()}"
                }
                reply()
                if (cardInserted && !paying) { cardInserted = false; event(33172) }
            }
            2049 -> if (data.size == 3) verifyKey(data, ::reply) else startPairing(data, ::reply)
            2050 -> { appConfirm = data; reply(payload = pairing?.confirmValue() ?: return reply(1)) }
            2051 -> {
                val pairing = pairing ?: return reply(1)
                pairing.remoteConfirmValue(appConfirm)
                if (data.size == 16 && pairing.validate(data)) { appNonce = data; reply(payload = pairing.nonce) } else reply(1)
            }
            2052 -> {
                val pairing = pairing?.takeIf { appNonce.isNotEmpty() } ?: return reply(1)
                val readerX = pairing.publicKey.copyOfRange(1, 33)
                displayedCode = (pairing.g2(appKey.copyOfRange(1, 33), readerX, appNonce, pairing.nonce) % 1000000).toInt()
                display = "%06d".format(displayedCode)
                reply()
            }
            2054 -> { confirmed = pairing != null; reply(if (confirmed) 0 else 1) }
            2053 -> {
                val pairing = pairing
                if (pairing == null || !confirmed || data.firstOrNull() != 1.toByte() ||
                    !data.copyOfRange(1, data.size).contentEquals(pairing.secretKCV())
                ) return reply(1)
                reply()
                key = pairing.secret()
                session = encryption(pairing.secret())
                this.pairing = null
            }
            1025 -> {
                reply()
                val payment = Payment(bcd(data, 7, 6), bcd(data, 13, 6)).also { payments += it }
                paying = true
                customer {
                    while (holdCard) Thread.sleep(STEP_MILLIS)
                    // A transaction stopped meanwhile (its init given again) gets no card.
                    if (payments.last() !== payment || !paying) return@customer
                    cardInserted = card.entryMode == 0
                    event(when (card.entryMode) { 1 -> 33174; 2 -> 33173; else -> 33171 })
                    when (card.cvm) {
                        1 -> enterPin()
                        5 -> event(33182)
                    }
                    event(1153, payload = card.tlv() + tlv(0x9F02, hex("%012d".format(payments.last().amount))))
                }
            }
            1033 -> {
                reply()
                // Picked on the reader's button: method 1, predefined options screen, style, option 1; then the amount.
                customer { event(1712, payload = byteArrayOf(1, 1, data.firstOrNull() ?: 0, 1) + ByteArray(4) { (tip shr (24 - 8 * it)).toByte() }) }
            }
            1027, 1034 -> {
                reply()
                // Cancelled mid-payment, the reader ends the transaction and reports it completed.
                if (paying) { paying = false; event(1154, payload = card.tlv()) }
            }
            0x0402 -> {
                reply()
                val answer = String(data.copyOfRange(2, data.size))
                payments.lastOrNull()?.answer = answer
                if (paying) { paying = false; event(1154, payload = card.tlv() + tlv(0x8A, answer.toByteArray())) }
            }
            1032 -> {
                reply()
                payments.lastOrNull()?.answer = "Y1"
                if (paying) { paying = false; event(1154, payload = card.tlv() + tlv(0x8A, "Y1".toByteArray())) }
            }
            0x0420 -> {
                reply()
                customer {
                    enterPin()
                    event(1155, payload = tlv(0x99, ByteArray(8)))
                }
            }
            else -> reply()
        }
    }

    /** The customer's part (presenting the card, typing the PIN, picking a tip) happens a moment after the reader asks for it. */
    private fun customer(steps: () -> Unit) = customer.execute { Thread.sleep(STEP_MILLIS); steps() }

    private fun enterPin() {
        event(1178)
        (1..4).forEach { Thread.sleep(STEP_MILLIS); event(1183, payload = byteArrayOf(it.toByte())) }
    }

    private fun bcd(data: ByteArray, from: Int, size: Int): Long =
        (from until minOf(data.size, from + size)).fold(0L) { n, i -> n * 100 + (data[i].toInt() shr 4 and 0xF) * 10 + (data[i].toInt() and 0xF) }

    private fun startPairing(appKey: ByteArray, reply: (Int, ByteArray) -> Unit) {
        val pairing = DatecsSecretGeneratorImpl()
        if (!pairing.remotePublicKey(appKey)) return reply(1, ByteArray(0))
        this.pairing = pairing
        this.appKey = appKey
        appNonce = ByteArray(0)
        confirmed = false
        displayedCode = null
        reply(0, byteArrayOf(1, 33) + pairing.publicKey)
    }

    private fun verifyKey(kcv: ByteArray, reply: (Int, ByteArray) -> Unit) {
        val encryption = key?.let(::encryption)
        if (encryption == null || !encryption.kcv.contentEquals(kcv)) return reply(1, ByteArray(0))
        reply(0, ByteArray(0))
        session = encryption
    }

    private fun deviceInfo(tag: Int): ByteArray = when (tag) {
        0xC1 -> tlv(tag, serial.toByteArray())
        0xC2 -> tlv(tag, "zalsaVel Card Reader Three".toByteArray())
        0xC3 -> tlv(tag, ByteArray(4) { (softwareVersionCode shr (24 - 8 * it)).toByte() })
        0xC4 -> tlv(tag, byteArrayOf(0x07)) // magstripe, contactless, gratuity
        0xC5 -> tlv(tag, byteArrayOf(80, 0))
        0xC9 -> tlv(tag, firmwareVersion.toByteArray())
        0xCB -> tlv(tag, ByteArray(10))
        0xCC -> tlv(tag, byteArrayOf(ReaderColor.White.serialize().toByte()))
        0xCD -> tlv(tag, byteArrayOf(0))
        0xD3 -> tlv(tag, address.split(":").map { it.toInt(16).toByte() }.toByteArray())
        else -> ByteArray(0)
    }

    private fun tlv(tag: Int, value: ByteArray) = Companion.tlv(tag, value)

    companion object {
        private const val STEP_MILLIS = 50L

        /** A TLV with a one- or two-byte tag. */
        fun tlv(tag: Int, value: ByteArray) =
            (if (tag > 0xFF) byteArrayOf((tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())) + value.size.toByte() + value

        fun hex(digits: String) = digits.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
