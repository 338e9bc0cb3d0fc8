package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Error response returned by the API
 */
@Serializable
internal data class ErrorResponse(
    @SerialName("error_code")
    val errorCode: String,
    val message: String,
    @SerialName("debug_id")
    val debugId: String? = null,
)
