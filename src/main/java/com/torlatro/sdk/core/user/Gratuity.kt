/*
 * Decodes gratuity settings with kotlinx.serialization; absent fields take their defaults, so an
 * empty object decodes to all nulls.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Gratuity settings of a reader or an account; every field may be absent.
 */
@Serializable
data class Gratuity(
    val available: Boolean? = null,
    val type: String? = null,
    val types: List<Style>? = null,
    @SerialName("currency_exponent") val currencyExponent: String? = null,
    @SerialName("max_percentage") val maxPercentage: Int? = null,
) {
    /**
     * type is required; a missing allow_cents gives false and missing percentages give an empty
     * list.
     */
    @Serializable
    data class Style(
        val type: String,
        @SerialName("allow_cents") val allowCents: Boolean = false,
        @SerialName("predefined_percentages") val predefinedPercentages: List<Int> = emptyList(),
        @SerialName("min_pa_version") val minPaVersion: String? = null,
    )
}
