/*
 * Converts offline payment events into Datadog custom actions. The attribute builder always adds
 * the authorization request id and then the keys for the specific event type. The tracker sends
 * these attributes under an action name built from the event's class.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event

import com.torlatro.sdk.analytics.datadog.DatadogUtil

internal fun PayPalOfflinePaymentEvent.toDatadogAttributes(): Map<String, String> = buildMap {
    put("authorizationRequestId", authorizationRequestId)

    // FallbackToOffline writes reason.name while the failure events write reason.toString();
    // Stored and Expired add nothing beyond the id.
    when (this@toDatadogAttributes) {
        is PayPalOfflinePaymentEvent.FallbackToOffline -> put("reason", reason.name)
        is PayPalOfflinePaymentEvent.FallbackFailed -> put("reason", reason.toString())
        is PayPalOfflinePaymentEvent.StoreFailed -> put("reason", reason.toString())
        is PayPalOfflinePaymentEvent.Forwarded -> traceId?.let { put("traceId", it) }
        is PayPalOfflinePaymentEvent.ForwardFailed -> {
            // The trace id is added only when it is non-null, so the key is absent rather than set
            // to a null string.
            traceId?.let { put("traceId", it) }
            put("reason", reason.toString())
        }

        is PayPalOfflinePaymentEvent.Stored, is PayPalOfflinePaymentEvent.Expired -> {}
    }
}

/**
 * For a Forwarded event the action is named "OfflinePaymentEvent.Forwarded", with the
 * authorizationRequestId and, when present, the traceId as attributes.
 */
internal fun PayPalOfflinePaymentEvent.trackDatadogAction(datadogUtil: DatadogUtil) {
    datadogUtil.trackDataDogAction(
        "OfflinePaymentEvent.${this::class.simpleName}",
        toDatadogAttributes(),
    )
}
