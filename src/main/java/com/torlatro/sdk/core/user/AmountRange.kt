/*
 * Holds optional min and max amounts as a serializable pair; each bound defaults to null when
 * omitted.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

@Serializable
data class AmountRange(
        val min: Long? = null,
        val max: Long? = null
)
