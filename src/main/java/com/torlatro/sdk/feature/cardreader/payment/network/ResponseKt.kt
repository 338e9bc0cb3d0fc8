/*
 * Holds JSON and date helpers for the payload parsers, plus Response extensions that each hand
 * payload one parser type. The string and array helpers return null instead of throwing, so
 * parsers can treat optional fields as nullable and throw only for required ones. The date helper
 * logs and returns null on bad input. updateCardPaymentUUID copies an approved payload field by
 * field, changing only the UUID.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TorlatroTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.refundsManager
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null for an absent key or a JSON null instead of throwing as getString does.
 */
internal fun JSONObject.getStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key)

/**
 * Returns null when the key is absent or its value is not a JSONArray, as optJSONArray does.
 */
internal fun JSONObject.getArrayOrNull(key: String): JSONArray? =
    optJSONArray(key)

/**
 * The input must have milliseconds and a numeric offset written like +0000, matching the pattern
 * below.
 */
internal fun String.toDateRFC3339(): Date? {
    return try {
        // A new SimpleDateFormat on each call means no formatter state is shared between threads.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT)

        // UTC is the formatter's default zone; an offset parsed from the string still decides the
        // resulting instant.
        format.apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(this)
    } catch (e: ParseException) {
        Log.refundsManager.e("Failed to parse date $this", e)
        null
    }
}

/**
 * Each of these extensions gives Response.payload a new parser instance for one response shape.
 */
internal fun Response.toTransactionPayload() =
    payload(TransactionPayloadParser())

internal fun Response.toSignaturePayload() =
    payload(SignaturePayloadParser())

internal fun Response.toTransactionCommandsPayload() =
    payload(TransactionCommandsPayloadParser())

internal fun Response.toTransactionCommandAndFinishedPayload() =
    payload(TransactionCommandAndFinishedPayloadParser())

internal fun Response.toTransactionApprovedPayload() =
    payload(TransactionApprovedPayloadParser())

internal fun Response.toTransactionDeclinedPayload() =
    payload(TransactionDeclinedPayloadParser())

/**
 * originalAmount comes from the caller and passes straight into the parsed RefundPayload.
 */
internal fun Response.toRefundPayload(originalAmount: Long) =
    payload(RefundPayloadParser(originalAmount))

// Builds a fresh payload with the new UUID
internal fun TorlatroTransactionApprovedPayload.updateCardPaymentUUID(uuid: String): TorlatroTransactionApprovedPayload {
    // Only cardPaymentUUID is replaced; a field added to the payload must also be added here.
    return TorlatroTransactionApprovedPayload(
        state = state,
        result = result,
        amount = amount,
        signatureRequired = signatureRequired,
        signatureOptional = signatureOptional,
        signaturePermissive = signaturePermissive,
        cardHolderName = cardHolderName,
        cardLastDigits = cardLastDigits,
        applicationIdentifier = applicationIdentifier,
        cardHash = cardHash,
        referenceNumber = referenceNumber,
        cardType = cardType,
        tsi = tsi,
        cardPaymentEntryMode = cardPaymentEntryMode,
        cardholderVerificationMethod = cardholderVerificationMethod,
        tvr = tvr,
        cardIssuingBank = cardIssuingBank,
        maskedPan = maskedPan,
        applicationName = applicationName,
        authorizationCode = authorizationCode,
        cardPaymentUUID = uuid,
        suggestionEmail = suggestionEmail,
        suggestionPhone = suggestionPhone,
        suggestionPhoneCountryCode = suggestionPhoneCountryCode,
        installmentAmount = installmentAmount,
        nrOfInstallments = nrOfInstallments,
        mxFiid = mxFiid,
        mxCardType = mxCardType,
        mxPaymentMethodCode = mxPaymentMethodCode,
        reference = reference,
        localTransactionId = localTransactionId,
        localTransactionTime = localTransactionTime
    )
}
