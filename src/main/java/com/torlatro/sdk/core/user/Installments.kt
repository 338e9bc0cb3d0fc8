/*
 * Holds installment settings decoded via kotlinx.serialization, where options is null when the key
 * is absent.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Installments(
    @SerialName("min_amount") val minAmount: Long,
    val options: List<Int>? = null
)
