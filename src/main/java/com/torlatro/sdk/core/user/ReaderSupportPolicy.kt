/*
 * Internal serializable record whose fields all default to null when absent.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ReaderSupportPolicy(
    @SerialName("min_pa_version")
    val minPaVersion: String? = null,
    @SerialName("disallowed_pa_versions")
    val disallowedPaVersions: List<String>? = null,
    @SerialName("software_feature_mask")
    val softwareFeatureMask: String? = null
)
