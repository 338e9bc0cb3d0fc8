/*
 * Closed set of gratuity amount check outcomes: valid, too low, too high, or configuration error.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal

internal sealed class GratuityAmountValidationResult {
    object Valid : GratuityAmountValidationResult()
    object TooLow : GratuityAmountValidationResult()
    object TooHigh : GratuityAmountValidationResult()
    object ConfigurationError : GratuityAmountValidationResult()
}
