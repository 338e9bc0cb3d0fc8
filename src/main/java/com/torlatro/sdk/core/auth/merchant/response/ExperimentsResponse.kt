/*
 * Serializable holder for experiment names; the list is null when absent.
 */
package com.torlatro.sdk.core.auth.merchant.response

import kotlinx.serialization.Serializable

@Serializable
internal data class ExperimentsResponse(
    val experiments: List<String>? = null,
)
