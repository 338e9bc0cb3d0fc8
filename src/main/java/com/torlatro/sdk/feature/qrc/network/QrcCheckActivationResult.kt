package com.torlatro.sdk.feature.qrc.network

/**
 * The QRC service's answer to a poll of an activation; [Retry] means it is still running.
 */
sealed class QrcCheckActivationResult {
    object Activated : QrcCheckActivationResult()
    object Retry : QrcCheckActivationResult()
    object FeatureNotEnabled : QrcCheckActivationResult()
    object NotFound : QrcCheckActivationResult()
    object SellerDataError : QrcCheckActivationResult()
    object BackendError : QrcCheckActivationResult()
}
