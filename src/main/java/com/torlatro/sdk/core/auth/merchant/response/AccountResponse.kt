/*
 * Account payload decoded by kotlinx.serialization; account_id is required, while locale and
 * country_id default to null when absent.
 */
package com.torlatro.sdk.core.auth.merchant.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountResponse(
    @SerialName("account_id") val accountId: String,
    val locale: String? = null,
    @SerialName("country_id") val countryId: String? = null,
)
