package com.torlatro.sdk.ui

import com.torlatro.sdk.PaymentSession

/**
 * Follows headless payments, for a screen that shows their progress.
 */
interface UIStateManager {
    fun observePaymentSession(session: PaymentSession)
}
