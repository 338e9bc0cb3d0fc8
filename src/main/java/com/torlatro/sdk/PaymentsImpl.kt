/*
 * Implements Payments by wrapping each call in a HeadlessAction and passing it to the registry;
 * the result of execute is returned unchanged.
 */
package com.torlatro.sdk

import com.torlatro.sdk.headless.HeadlessAction
import com.torlatro.sdk.headless.HeadlessActionRegistry
import kotlinx.coroutines.flow.Flow

internal class PaymentsImpl(private val registry: HeadlessActionRegistry) : Payments {

    /**
     * Suspends until the registry returns the session.
     */
    override suspend fun startPayment(parameters: PaymentParameters): PaymentSession =
        registry.execute(HeadlessAction.Payments.StartPayment(parameters))

    override suspend fun offlinePaymentEvents(): Flow<OfflinePaymentEvent> =
        registry.execute(HeadlessAction.Payments.OfflinePaymentEvents)
}
