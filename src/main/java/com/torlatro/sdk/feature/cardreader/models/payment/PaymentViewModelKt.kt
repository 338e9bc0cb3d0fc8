/*
 * Provides a Log tagged "PaymentViewModel" through Log.Companion, created on first access and then
 * reused.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.commons.util.Log

private val PaymentViewModelDelegate = lazy { Log.get("PaymentViewModel") }

internal val Log.Companion.PaymentViewModel: Log by PaymentViewModelDelegate
