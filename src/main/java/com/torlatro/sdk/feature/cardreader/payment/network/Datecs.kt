/*
 * Serializable data holding a device descriptor, a main event and an optional pin event under
 * snake_case JSON keys.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Datecs(
    @SerialName("device_descriptor") val deviceDescriptor: String,
    @SerialName("main_event") val mainEvent: String,
    @SerialName("pin_event") val pinEvent: String? = null
)
