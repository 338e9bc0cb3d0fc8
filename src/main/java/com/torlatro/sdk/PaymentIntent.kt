/*
 * Lists the two payment intents: authorize only, or capture.
 */
package com.torlatro.sdk

public enum class PaymentIntent {
	Authorize,
	Capture
}
