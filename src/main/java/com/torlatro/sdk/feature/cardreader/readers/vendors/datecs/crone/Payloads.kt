/*
 * Payloads of the payment events. The card events (online auth required 1153, transaction
 * completed 1154) carry EMV TLV, with the card entry mode in tag CF (0 chip, 1 contactless,
 * 2 swipe) and the verification method in tag C8 (1 offline PIN, 2 online PIN, 3 signature,
 * 4 none, 5 on device), as the offline receipt reads them.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.payment.CardPaymentApp
import com.torlatro.sdk.feature.cardreader.payment.Cvm
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.core.tlv.ONLINE_AUTH_EVENT_CEM
import com.torlatro.sdk.feature.cardreader.readers.core.tlv.ONLINE_AUTH_EVENT_CVM

internal fun CroneCommand.toCvm(): Cvm = when (tag(ONLINE_AUTH_EVENT_CVM)?.firstOrNull()?.toInt()) {
    1 -> Cvm.OfflinePin
    2 -> Cvm.OnlinePin
    3 -> Cvm.Signature
    4 -> Cvm.NoCvm
    5 -> Cvm.OnDevice
    else -> Cvm.Unknown
}

/**
 * [default] stands in when the event holds no entry mode, as before a card is read.
 */
internal fun CroneCommand.toPaymentMethod(default: PaymentMethod = PaymentMethod.Chip): PaymentMethod =
    when (tag(ONLINE_AUTH_EVENT_CEM)?.firstOrNull()?.toInt()) {
        0 -> PaymentMethod.Chip
        1 -> PaymentMethod.Contactless
        2 -> PaymentMethod.Swipe
        else -> default
    }

internal enum class PinAttemptInfo { FirstAttempt, Retry, LastAttempt }

/**
 * PIN entry events: payload byte 0 is 1 after a wrong PIN, 2 when one attempt is left.
 */
internal fun CroneCommand.toPinAttemptInfo() = when (if (size > 0) this[0].toInt() else 0) {
    1 -> PinAttemptInfo.Retry
    2 -> PinAttemptInfo.LastAttempt
    else -> PinAttemptInfo.FirstAttempt
}

/**
 * Select app event (1156): one record per app on the card, [id, name size, name].
 */
internal fun CroneCommand.toExtAppsList(): List<CardPaymentApp> {
    val payload = payload()
    val apps = mutableListOf<CardPaymentApp>()
    var at = 0
    while (at + 2 <= payload.size) {
        val end = minOf(payload.size, at + 2 + (payload[at + 1].toInt() and 0xFF))
        apps += ExtApp(payload[at].toInt() and 0xFF, String(payload, at + 2, end - at - 2))
        at = end
    }
    return apps
}

private data class ExtApp(override val id: Int, override val name: String) : CardPaymentApp

/**
 * Gratuity result (1029): the amount in minor units, unsigned big-endian.
 */
internal fun CroneCommand.toGratuityAmount(): Long = payload().toLong()
