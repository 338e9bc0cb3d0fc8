package com.torlatro.sdk

import kotlinx.coroutines.flow.Flow

/**
 * requestCancellation returns nothing, so the caller gets no direct confirmation that the payment
 * stopped.
 */
public interface PaymentSession {

	/**
	 * Parameters used to start payment
	 */
	public val parameters: PaymentParameters

	/**
	 * @return a [Flow] that emits [PaymentEvent].
	 */
	public val events: Flow<PaymentEvent>

	/**
	 * Requests cancellation of the payment.
	 */
	public fun requestCancellation()
}
