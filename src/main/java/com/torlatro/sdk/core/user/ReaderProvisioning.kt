/*
 * Serializable pair of optional string lists; absent keys decode to null.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

@Serializable
data class ReaderProvisioning(
    val available: List<String>? = null,
    val deprecated: List<String>? = null,
)
