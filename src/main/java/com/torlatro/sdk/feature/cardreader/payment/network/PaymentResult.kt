/*
 * Holds the result of a card payment as a kotlinx.serialization data class, where @SerialName maps
 * the JSON's snake_case keys onto camelCase properties.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key missing from the payload decodes as null instead of
 * failing, and under default encoding settings properties still at null are left out when
 * encoding.
 */
@Serializable
internal data class PaymentResult(
    val aid: String? = null,
    val amount: Amount? = null,
    @SerialName("application_name")
    val applicationName: String? = null,
    val outcome: String? = null,
    val action: String? = null,
    @SerialName("authorization_code")
    val authorizationCode: String? = null,
    @SerialName("authorization_timestamp")
    val authorizationTimestamp: String? = null,
    @SerialName("card_type")
    val cardType: String? = null,
    val cvm: String? = null,
    @SerialName("decline_reason")
    val declineReason: String? = null,
    @SerialName("entry_mode")
    val entryMode: String? = null,
    @SerialName("masked_pan")
    val maskedPan: String? = null,
    @SerialName("reader_command")
    val readerCommand: String? = null,
    val tsi: String? = null,
    val tvr: String? = null,
    @SerialName("authorization_adjustment_eligibility")
    val authorizationAdjustmentEligibility: Boolean? = null,
    @SerialName("maximum_capture_threshold")
    val maximumCaptureThreshold: Amount? = null,
)
