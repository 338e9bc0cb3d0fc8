/*
 * Holds a store address that kotlinx.serialization maps to snake_case JSON keys, and checks every
 * field in init so no instance breaks the limits below.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class StoreLocation(
    @SerialName("address_line_1")
    val addressLine1: String? = null,
    @SerialName("address_line_2")
    val addressLine2: String? = null,
    @SerialName("postal_code")
    val postalCode: String? = null,
    val city: String? = null,
    val state: String? = null,
    @SerialName("country_code")
    val countryCode: String // 2-letter uppercase country code
) {
    init {
        // Needs exactly two uppercase ASCII letters: "US" passes, while "us", "USA" or "" throw
        // IllegalArgumentException.
        countryCode.matches(Regex("^[A-Z]{2}$"))
            .takeIf { !it }
            ?.let {
                throw IllegalArgumentException("Country code must be 2 uppercase letters")
            }
        // Null optional fields skip their check, and the limits count String length in UTF-16
        // units.
        addressLine1?.let {
            require(it.length <= 300) { "address_line_1 must not exceed 300 characters" }
        }
        addressLine2?.let {
            require(it.length <= 300) { "address_line_2 must not exceed 300 characters" }
        }
        postalCode?.let {
            // Postal code is the only field capped at 60 rather than 300.
            require(it.length <= 60) { "postal_code must not exceed 60 characters" }
        }
        city?.let {
            require(it.length <= 300) { "city must not exceed 300 characters" }
        }
        state?.let {
            require(it.length <= 300) { "state must not exceed 300 characters" }
        }
    }
}
