package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.FailureReason

/**
 * Only NotAuthorized keeps a specific meaning offline, as NotLoggedIn; every other reason
 * collapses to Unknown.
 */
internal fun FailureReason.toOfflinePaymentFailureReason(): OfflineCardFailureReason = when (this) {
    is TorlatroSDKFailureReason.NotAuthorized -> OfflineCardFailureReason.NotLoggedIn()
    else -> OfflineCardFailureReason.Unknown
}
