/*
 * Turns an offline receipt record into OfflineReceiptData. toOfflineReceiptData reads a two-byte
 * length, walks the TLV area for entry mode, verification method and the nested SAF block, and
 * hands that block to parseD6. parseD6 collects AIDs, TSI, TVR, name bytes, PAN fragments and AED,
 * then asks ApplicationNameParser and CardTypeParser for the name and card type. toCEM, toCVM and
 * toLast4Pan each decode a single field.
 */
@file:JvmName("TlvParsingKt")

package com.torlatro.sdk.feature.cardreader.readers.core.tlv

import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OnlineAuthEventSafData
import com.torlatro.sdk.io.toHexString

import okio.ByteString

/**
 * Each recognised tag overwrites its variable, so a duplicate tag keeps its last occurrence;
 * unlisted tags are skipped.
 */
internal fun ByteArray.parseD6(): OnlineAuthEventSafData {
    val reader = TlvReader.create(this)
    var tsi: String? = null
    var tvr: String? = null
    var aid: String? = null
    var aidFromTerminal: String? = null
    var aidFromCard: String? = null
    var applicationPreferredName: ByteArray? = null
    var applicationLabel: ByteArray? = null
    var issuerCodeTableIndex: ByteArray? = null
    var pan: String? = null
    var panLength: Int? = null
    var cardType: String? = null
    var aed: String? = null

    var tag = reader.next()

    while (tag != null) {
        when (tag.fullTag) {
            // AIDs, TSI, TVR and AED are kept as hex text. The name tags stay raw because their
            // decoding depends on the code table index, which may arrive after them in the stream.
            ONLINE_AUTH_EVENT_SAF_TSI -> tsi = tag.copyOfRange().toHexString()
            ONLINE_AUTH_EVENT_SAF_TVR -> tvr = tag.copyOfRange().toHexString()
            ONLINE_AUTH_EVENT_SAF_DF_NAME -> aid = tag.copyOfRange().toHexString()
            ONLINE_AUTH_EVENT_SAF_AID_CARD -> aidFromCard = tag.copyOfRange().toHexString()
            ONLINE_AUTH_EVENT_SAF_AID_TERMINAL ->
                aidFromTerminal = tag.copyOfRange().toHexString()

            ONLINE_AUTH_EVENT_SAF_ISSUER_CODE_INDEX -> issuerCodeTableIndex =
                tag.copyOfRange()

            ONLINE_AUTH_EVENT_SAF_PREFERRED_NAME -> applicationPreferredName =
                tag.copyOfRange()

            ONLINE_AUTH_EVENT_SAF_APP_LABEL -> applicationLabel =
                tag.copyOfRange()

            // Only a 2-byte value is accepted, matching the four hex digits toLast4Pan requires;
            // other sizes leave pan null.
            ONLINE_AUTH_EVENT_SAF_LAST_4_PAN -> {
                if (tag.size == 2) pan = tag.copyOfRange().toLast4Pan()
            }

            ONLINE_AUTH_EVENT_SAF_PAN_LENGTH -> {
                // A value of any other length leaves panLength null.
                if (tag.size == 1) panLength = tag.copyOfRange().getOrNull(0)?.toInt()
            }

            ONLINE_AUTH_EVENT_SAF_AED -> aed = tag.copyOfRange().toHexString()
        }

        tag = reader.next()
    }

    // The DF name comes first, then the terminal AID, then the card AID, and an empty string
    // counts as missing for the first two. For example, an empty DF name with terminal AID
    // A0000000041010 yields A0000000041010.
    val determinedAid = when {
        aid != null && aid.isNotEmpty() -> aid
        aidFromTerminal != null && aidFromTerminal.isNotEmpty() -> aidFromTerminal
        else -> aidFromCard
    }

    val appName = ApplicationNameParser.parse(
        issuerCodeTableIndex, applicationPreferredName, applicationLabel
    )

    // A null or blank AID gives a null card type.
    cardType = CardTypeParser.parse(determinedAid)

    return OnlineAuthEventSafData(
        aid = determinedAid,
        tsi = tsi,
        tvr = tvr,
        applicationName = appName,
        last4Pan = pan,
        panLength = panLength,
        cardType = cardType,
        aed = aed
    )
}

/**
 * Only the first byte is inspected, so trailing bytes are ignored, and an empty array yields null
 * through getOrNull.
 */
internal fun ByteArray.toCEM(): OfflineReceiptData.PaymentEntryMode? {
    return when {
        this.getOrNull(0)?.toInt() == 0 -> OfflineReceiptData.PaymentEntryMode.CHIP
        this.getOrNull(0)?.toInt() == 1 -> OfflineReceiptData.PaymentEntryMode.CONTACTLESS
        this.getOrNull(0)?.toInt() == 2 -> OfflineReceiptData.PaymentEntryMode.SWIPE
        else -> null
    }
}

/**
 * Uses the same first-byte scheme as toCEM with codes 1 to 5; 0, any other value or an empty array
 * gives null.
 */
internal fun ByteArray.toCVM(): OfflineReceiptData.CardVerificationMethod? {
    return when {
        this.getOrNull(0)?.toInt() == 1 -> OfflineReceiptData.CardVerificationMethod.OFFLINE_PIN
        this.getOrNull(0)?.toInt() == 2 -> OfflineReceiptData.CardVerificationMethod.ONLINE_PIN
        this.getOrNull(0)?.toInt() == 3 -> OfflineReceiptData.CardVerificationMethod.SIGNATURE
        this.getOrNull(0)?.toInt() == 4 -> OfflineReceiptData.CardVerificationMethod.NO_CVM
        this.getOrNull(0)?.toInt() == 5 -> OfflineReceiptData.CardVerificationMethod.ON_DEVICE
        else -> null
    }
}

/**
 * Reads the last four PAN digits from their BCD encoding; returns null unless
 * the hex form is exactly four decimal digits.
 */
internal fun ByteArray.toLast4Pan(): String? {
    // Bytes 0x12 0x34 give "1234", while 0x1A 0x34 give "1a34", which returns null at the letter.
    // Three digit-only bytes pass the digit check but fail the length check.
    val hex = ByteString.of(*this).hex()
    hex.forEach {
        if (!it.isDigit()) return null
    }
    return if (hex.length == 4) hex else null
}

internal fun ByteArray.toOfflineReceiptData(): OfflineReceiptData {
    // Bytes 4 and 5 hold a big-endian unsigned length for the TLV area that starts at offset 6.
    // toUByte stops a byte such as 0xFF from becoming -1 before the shift. Example: 0x01 and 0x2C
    // give 256 + 44 = 300. The array needs at least six bytes, or the index throws.
    val tlvSize = this[4].toUByte().toInt() shl 8 or
            this[5].toUByte().toInt()
    val reader = TlvReader.create(this, 6, tlvSize)

    var safOnlineData: ByteArray? = null
    var cem: OfflineReceiptData.PaymentEntryMode? = null
    var cvm: OfflineReceiptData.CardVerificationMethod? = null

    var tag = reader.next()

    while (tag != null) {
        when {
            // CEM and CVM are decoded only from 1-byte values; any other size leaves them null.
            tag.fullTag == ONLINE_AUTH_EVENT_CEM && tag.size == 1 -> {
                cem = tag.copyOfRange().toCEM()
            }

            tag.fullTag == ONLINE_AUTH_EVENT_CVM && tag.size == 1 -> {
                cvm = tag.copyOfRange().toCVM()
            }

            // If the SAF tag repeats, only its last value is parsed later.
            tag.fullTag == ONLINE_AUTH_EVENT_SAF -> {
                safOnlineData = tag.copyOfRange()
            }
        }

        tag = reader.next()
    }

    // Without a SAF tag, every field derived from it stays null and only cem and cvm can be set.
    val safData = safOnlineData?.parseD6()
    val applicationName = safData?.applicationName
    val aid = safData?.aid
    val tsi = safData?.tsi
    val tvr = safData?.tvr
    val pan = safData?.getMaskPan()
    val cardType = safData?.cardType
    val aed = safData?.aed

    return OfflineReceiptData(
        cem,
        cvm,
        cardType,
        applicationName,
        aid,
        tsi,
        tvr,
        pan,
        aed = aed
    )
}
