/*
 * Defines events the payment flow emits, such as a list of selectable payment apps.
 */
package com.torlatro.sdk

public sealed class PaymentFlowEvent {
	public data class PaymentAppSelection(val apps: List<PaymentApp>) : PaymentFlowEvent()
}
