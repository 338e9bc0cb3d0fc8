package com.torlatro.sdk.feature.qrc.activation

/**
 * Why an activation ended in [QrcActivationModule.ActivationState.ActivationFailed].
 */
enum class QrcActivationFailureReason {
    NetworkError,
    TechnicalError,
    FeatureNotEnabled,
    BackendError,
    LocationFetchFailed,
}
