/*
 * Maps backend refund result codes to RefundFailureReason values, and adds JSON helpers that
 * return null instead of throwing. The code mapping and the JSON helpers don't depend on each
 * other. Every reason is built with the Translations the caller passes in.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.AlreadyRefunded
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.AmountTooHigh
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.Failed
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.InsufficientFunds
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.NotAuthorized
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.PartialRefundNotSupported
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.RefundExpired
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.TechnicalError
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import org.json.JSONException
import org.json.JSONObject

/**
 * Codes are matched exactly, case included, with the leading '#'. Any code not listed here falls
 * through to Failed.
 */
private const val REFUND_RESULT_ALREADY_REFUNDED = "#AlreadyRefunded"
private const val REFUND_RESULT_BLOCKED_BY_ACQUIRER = "#RefundNotApprovedByAcquirer"
private const val REFUND_RESULT_EXPIRED = "#RefundDateExpired"
private const val REFUND_RESULT_FAILED = "#RefundFailed"
private const val REFUND_RESULT_INSUFFICIENT_FUNDS = "#RefundInsufficientFunds"
private const val REFUND_RESULT_INTERNAL_ERROR = "#RefundUnknownError"
private const val REFUND_RESULT_INVALID_TOKEN = "#InvalidToken"
private const val REFUND_RESULT_PARTIAL_NOT_ALLOWED = "#RefundOnlyFullAmoutAllowed"
private const val REFUND_RESULT_TOO_HIGH = "#RefundAmountExceedOriginalAmount"

internal fun String.toRefundFailureReason(translations: Translations): RefundFailureReason =
    when (this) {
        REFUND_RESULT_ALREADY_REFUNDED -> AlreadyRefunded(translations)
        // An acquirer rejection reaches callers as a plain Failed. So do the generic failure code
        // and any unknown code, e.g. "#Other" -> Failed.
        REFUND_RESULT_BLOCKED_BY_ACQUIRER -> Failed(translations)
        REFUND_RESULT_EXPIRED -> RefundExpired(translations)
        REFUND_RESULT_FAILED -> Failed(translations)
        REFUND_RESULT_INSUFFICIENT_FUNDS -> InsufficientFunds(translations)
        REFUND_RESULT_INTERNAL_ERROR -> TechnicalError(translations)
        REFUND_RESULT_INVALID_TOKEN -> NotAuthorized(translations)
        REFUND_RESULT_PARTIAL_NOT_ALLOWED -> PartialRefundNotSupported(translations)
        REFUND_RESULT_TOO_HIGH -> AmountTooHigh(translations)
        else -> Failed(translations)
    }

/**
 * Returns null when the key is missing or getBoolean can't read its value as a boolean, so a
 * missing flag can be told apart from false.
 */
internal fun JSONObject.getBooleanOrNull(key: String): Boolean? =
    try {
        getBoolean(key)
    } catch (e: JSONException) {
        null
    }

/**
 * Parses the whole string as a JSON object. Malformed text, or text that isn't an object, gives
 * null instead of an exception.
 */
internal fun String.toJsonObjectOrNull(): JSONObject? =
    try {
        JSONObject(this)
    } catch (e: JSONException) {
        null
    }
