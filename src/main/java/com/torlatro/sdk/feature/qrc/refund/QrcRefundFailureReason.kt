package com.torlatro.sdk.feature.qrc.refund

/**
 * Why a QR-code refund failed, whatever the wallet.
 */
internal enum class QrcRefundFailureReason {
    NotRefundable,
    AmountTooHigh,
    TechnicalError,
}
