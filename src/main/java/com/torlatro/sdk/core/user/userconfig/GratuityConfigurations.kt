/*
 * Declares the optional maximum gratuity percentage, kept as a string.
 */
package com.torlatro.sdk.core.user.userconfig

interface GratuityConfigurations {
    val gratuityAmountMaxPercentage: String?
}
