package com.torlatro.sdk.feature.cardreader.payment.failure

import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Why an offline (store and forward) payment or offline request could not go ahead.
 */
sealed class OfflineCardFailureReason : FailureReason, Parcelable {
    @Parcelize class NotLoggedIn : OfflineCardFailureReason()
    @Parcelize class NotEligible : OfflineCardFailureReason()
    @Parcelize class OfflinePaymentNotEnabled : OfflineCardFailureReason()
    @Parcelize class MaxTimeExceeded : OfflineCardFailureReason()
    @Parcelize class OfflineStorageLimitReached : OfflineCardFailureReason()
    @Parcelize class OfflineAmountLimitReached : OfflineCardFailureReason()
    @Parcelize class AmountTooHigh : OfflineCardFailureReason()
    @Parcelize class AmountTooLow : OfflineCardFailureReason()
    @Parcelize class ReaderNotPaired : OfflineCardFailureReason()
    @Parcelize class ReaderNotSupported : OfflineCardFailureReason()
    @Parcelize class ReaderSoftwareOutOfDate : OfflineCardFailureReason()
    @Parcelize class OfflinePaymentLimitsNotAvailable : OfflineCardFailureReason()

    /** The reader or the offline store turned the payment down; [code] names the check that failed. */
    @Parcelize class OfflinePaymentDeclined(val code: String) : OfflineCardFailureReason()

    /** The device does not meet the security needs of offline payments. */
    sealed class DeviceNotSupported : OfflineCardFailureReason() {
        @Parcelize class AndroidVersionNotSupport : DeviceNotSupported()
        @Parcelize class StorageEncryptionNotActive : DeviceNotSupported()
        @Parcelize class AdbDetected : DeviceNotSupported()
        @Parcelize class DeveloperOptionsDetected : DeviceNotSupported()
    }

    @Parcelize data object Unknown : OfflineCardFailureReason()

    override fun toString(): String = javaClass.simpleName
}
