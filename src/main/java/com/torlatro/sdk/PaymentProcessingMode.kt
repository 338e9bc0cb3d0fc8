package com.torlatro.sdk

/**
 * values() and ordinal follow this declaration order, so reordering changes them.
 */
public enum class PaymentProcessingMode {

    Automatic,

	/**
	 * Initiates online payment flow
	 */
	Online,

	/**
	 * Initiates offline payment flow
	 */
	Offline
}
