/*
 * Registers a lazily created logger tagged for payment refund view models.
 */
package com.torlatro.sdk.feature.cardreader.models.refunds

import com.torlatro.sdk.commons.util.Log

val Log.Companion.PaymentRefundsViewModel by lazy { Log.get("PaymentRefundsViewModel") }
