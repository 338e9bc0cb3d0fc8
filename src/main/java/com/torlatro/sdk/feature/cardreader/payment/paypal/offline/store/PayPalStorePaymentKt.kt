/*
 * Converts the shared stored-payment models into their PayPal counterparts, copying fields across
 * and turning the payment session id into a string.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment

/**
 * userId is always set to an empty string here, and the amount is dropped because the declined
 * model has no amount field.
 */
internal fun StoredDeclinedPayment.toPayPalStoredDeclinedPayment(): PayPalStoredDeclinedPayment =
    PayPalStoredDeclinedPayment(
        localTransactionId = localTransactionId,
        userId = "",
        paymentSessionId = paymentSessionId.toString(),
        localTransactionTime = localTransactionTime,
        expiryTime = expiryTime,
        deferredRequest = deferredRequest,
        forwardAttempts = forwardAttempts,
    )

/**
 * Every field is carried across, including amount and processState.
 */
internal fun StoredPayment.toPayPalStoredPayment(): PayPalStoredPayment =
    PayPalStoredPayment(
        localTransactionId = localTransactionId,
        userId = userId,
        paymentSessionId = paymentSessionId.toString(),
        localTransactionTime = localTransactionTime,
        expiryTime = expiryTime,
        amount = amount,
        deferredRequest = deferredRequest,
        forwardAttempts = forwardAttempts,
        processState = processState,
    )
