/*
 * Pairs a stream of internal payment flow events with a way to dispatch actions.
 */
package com.torlatro.sdk

import kotlinx.coroutines.flow.Flow

public interface PaymentFlowActionHandler {
	public val internalEvents: Flow<PaymentFlowEvent>
	public fun dispatch(action: PaymentFlowAction)
}
