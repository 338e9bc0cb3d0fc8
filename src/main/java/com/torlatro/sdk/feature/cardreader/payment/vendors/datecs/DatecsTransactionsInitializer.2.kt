package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

/**
 * Sent as the TIMEOUT parameter of the init command.
 */
internal const val TRANSACTION_TIMEOUT_SEC = 60
/**
 * Values of the TYPE parameter: 1 when the card entry status is ScaChallenge, otherwise 0.
 */
internal const val TRANSACTION_TYPE_SCA_CHALLENGE = 1
internal const val TRANSACTION_TYPE_NO_SCA_CHALLENGE = 0
