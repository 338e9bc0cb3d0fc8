/*
 * Defines the actions a caller can send into the payment flow.
 */
package com.torlatro.sdk

public sealed class PaymentFlowAction {
	public data class SelectPaymentApp(val appIndex: Int) : PaymentFlowAction()
}
