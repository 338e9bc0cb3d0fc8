/*
 * Lists the reasons an offline payment fails as a closed hierarchy, so a when over it can be
 * exhaustive.
 */
package com.torlatro.sdk

/**
 * Why a payment could not be taken or stored offline.
 */
sealed class OfflineSystemErrorReason {
    object FeatureNotEnabled : OfflineSystemErrorReason()
    object FeatureNotAvailable : OfflineSystemErrorReason()
    object ReaderNotSupported : OfflineSystemErrorReason()
    object ReaderSoftwareOutdated : OfflineSystemErrorReason()
    object PaymentDuplicated : OfflineSystemErrorReason()
    /**
     * Unlike the objects above, these five are plain classes, so each instance is distinct and two
     * instances never compare equal.
     */
    class MaxTimeExceeded : OfflineSystemErrorReason()
    class StorageLimitReached : OfflineSystemErrorReason()
    class AmountTooHigh : OfflineSystemErrorReason()
    class AmountTooLow : OfflineSystemErrorReason()
    class AmountLimitReached : OfflineSystemErrorReason()
    data class DeviceNotSupported(val reason: String) : OfflineSystemErrorReason()
    data class TechnicalError(val message: String) : OfflineSystemErrorReason()
}
