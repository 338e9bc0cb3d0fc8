package com.torlatro.sdk.core.devmode

/**
 * The outcomes a dev-mode card refund can be given.
 */
enum class DevModeCardRefundCases {
    Success,
    TechnicalError,
    NotRefundable,
    PaymentNotFound
}
