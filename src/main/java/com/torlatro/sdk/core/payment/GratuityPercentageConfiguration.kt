package com.torlatro.sdk.core.payment

/**
 * Highest tip the merchant allows, as a percentage of the amount; null when the account sets none.
 */
data class GratuityPercentageConfiguration(val maxPercentage: String?)
