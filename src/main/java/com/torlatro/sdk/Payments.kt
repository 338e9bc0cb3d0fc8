package com.torlatro.sdk

import kotlinx.coroutines.flow.Flow

/**
 * Payment procedure is kicked off by calling [startPayment].
 */
public interface Payments {

	/**
	 * Start payment.
	 */
	public suspend fun startPayment(parameters: PaymentParameters): PaymentSession

	/**
	 * @return a [Flow] that emits [OfflinePaymentEvent].
	 */
	public suspend fun offlinePaymentEvents(): Flow<OfflinePaymentEvent>
}
