/*
 * Decodes a reader model's offline settings. The outer fields default to null, but a policy that
 * is present must carry every one of its keys, or decoding fails.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Offline mode of one reader model: whether it is available and the limits that apply.
 */
@Serializable
data class PaymentModeConfig(
    val available: Boolean? = null,
    @SerialName("storage_policy") val storagePolicy: StoragePolicy? = null,
    @SerialName("approve_policy") val approvePolicy: ApprovePolicy? = null,
) {
    /**
     * Both keys are required and neither has a default.
     */
    @Serializable
    data class StoragePolicy(
        @SerialName("count_limit") val countLimit: Int,
        @SerialName("amount_limit") val amountLimit: Long,
    )

    /**
     * Every key is required; the masks stay raw strings and the modes and AIDs stay string lists.
     */
    @Serializable
    data class ApprovePolicy(
        @SerialName("amount_max") val amountMax: Long,
        @SerialName("tvr_mask") val tvrMask: String,
        @SerialName("tsi_mask") val tsiMask: String,
        @SerialName("card_entry_modes") val cardEntryModes: List<String>,
        @SerialName("disallowed_aid") val disallowedAid: List<String>,
        @SerialName("unexpired_application") val unexpiredApplication: Boolean,
    )
}
