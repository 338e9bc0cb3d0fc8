package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The collection of data for a Purchase Unit
 *
 * Only [amount] is required; the soft descriptor is limited to 22 characters.
 */
@Serializable
internal data class PurchaseUnit(
    @SerialName("soft_descriptor")
    val softDescriptor: String? = null,
    @SerialName("device_local_time_offset_seconds")
    val deviceLocalTimeOffsetSeconds: Int? = null,
    val amount: Amount,
    @SerialName("payment_instruction")
    val paymentInstruction: PaymentInstruction? = null,
    @SerialName("store_location")
    val storeLocation: StoreLocation? = null,
    @SerialName("gps_coordinates")
    val gpsCoordinates: GpsCoordinates? = null
) {
    /**
     * Runs on every construction, decoding included, so an over-long descriptor throws
     * IllegalArgumentException. Null skips the check, and length counts UTF-16 chars.
     */
    init {
        require(softDescriptor == null || softDescriptor.length <= 22) {
            "soft_descriptor must not exceed 22 characters"
        }
    }
}
