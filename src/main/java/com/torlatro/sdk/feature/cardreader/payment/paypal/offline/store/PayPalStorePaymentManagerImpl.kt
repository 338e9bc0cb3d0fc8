/*
 * Persists approved and declined offline PayPal transactions and reports the outcome. Each store
 * method reads the wall clock once, derives an expiry from the transaction's retention seconds,
 * and builds a record keyed by the authorization request ID. It hands that record to the storage
 * the transaction carries. Offline limitation counters change only after a successful write, so
 * failed writes leave count and amount untouched. The approved path also builds the payload
 * returned to the caller, and failures pass the storage's reason through unchanged with the same
 * ID.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.payment.network.toNetworkAmount
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.forwardPayments
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.createPayPalTransactionApprovedPayload

import java.util.concurrent.TimeUnit

internal class PayPalStorePaymentManagerImpl : PayPalStorePaymentManager {
    /**
     * This class logs under the forwardPayments log.
     */
    private val logger = Log.forwardPayments

    /**
     * Calculates the absolute expiry time for an entry based on its retention duration.
     *
     * @param transactionTime The transaction timestamp (Unix timestamp in millis)
     * @param retentionSeconds The offline storage duration in seconds
     * @return The expiry time in unix millis
     */
    fun calculateExpiryTime(
        transactionTime: Long,
        retentionSeconds: Long,
    ): Long = transactionTime + TimeUnit.SECONDS.toMillis(retentionSeconds)

    override fun storeDeclinedPayment(transaction: PayPalDeclinedOfflineTransaction): PayPalStoreDeclinedPaymentResult {
        // The string form becomes the record's local transaction id and is echoed in both result
        // variants.
        val authorizationRequestId = transaction.transactionInfo.authorizationRequestId.toString()

        // The clock is read once, so the stored transaction time and the base of the expiry are
        // the same value.
        val now = transaction.platform.clock.currentWallTime
        // For example, now = 1_000_000 ms and 3600 s of retention give 1_000_000 + 3_600_000 =
        // 4_600_000 ms.
        val actualExpiryTime = calculateExpiryTime(now, transaction.retentionSeconds)

        // Declined records have no amount, and forwardAttempts takes its default of 0.
        val result =
            transaction.declinedOfflinePaymentStorage.store(
                PayPalStoredDeclinedPayment(
                    localTransactionId = authorizationRequestId,
                    userId = transaction.userConfig.userUUID,
                    paymentSessionId = transaction.transactionInfo.id.toString(), // transactionInfo.id is the paymentSessionId
                    localTransactionTime = now,
                    expiryTime = actualExpiryTime,
                    deferredRequest = transaction.orderRequest, // Same format as approved
                ),
            )

        return when (result) {
            is PayPalOfflinePaymentStoreResult.Success -> {
                // Declined entries bump the counters without an amount, and only after the storage
                // reports success.
                transaction.offlineLimitationsStorage.onDeclinedTransactionInserted()

                logger.d("[SAF] Store declined payment $authorizationRequestId (count=${transaction.offlineLimitationsStorage.totalCount}, amount=${transaction.offlineLimitationsStorage.totalAmount})")

                PayPalStoreDeclinedPaymentResult.Stored(authorizationRequestId)
            }

            is PayPalOfflinePaymentStoreResult.Failed -> {
                logger.d("[SAF] Failed to store declined payment $authorizationRequestId - ${result.reason}")

                PayPalStoreDeclinedPaymentResult.Failed(
                    authorizationRequestId = authorizationRequestId,
                    reason = result.reason,
                )
            }
        }
    }

    /**
     * Works like storeDeclinedPayment, but it also records the amount and returns a receipt
     * payload on success.
     */
    override fun storePayment(transaction: PayPalApprovedOfflineTransaction): PayPalStorePaymentResult {
        val userId = transaction.userConfig.userUUID

        val authorizationRequestId = transaction.transactionInfo.authorizationRequestId.toString()
        val now = transaction.platform.clock.currentWallTime
        val actualExpiryTime = calculateExpiryTime(now, transaction.retentionSeconds)

        // forwardAttempts and processState are not passed here, so they take PayPalStoredPayment's
        // defaults.
        val result =
            transaction.offlinePaymentStorage.store(
                PayPalStoredPayment(
                    localTransactionId = authorizationRequestId,
                    userId = userId,
                    paymentSessionId = transaction.transactionInfo.id.toString(), // transactionInfo.id is the paymentSessionId
                    localTransactionTime = now,
                    expiryTime = actualExpiryTime,
                    amount = transaction.transactionInfo.amount(),
                    deferredRequest = transaction.orderRequest,
                ),
            )

        return when (result) {
            is PayPalOfflinePaymentStoreResult.Success -> {
                // The amount written into the record is also added to the running totals, so the
                // totals cover only payments that were actually stored.
                transaction.offlineLimitationsStorage.onTransactionInserted(transaction.transactionInfo.amount())

                logger.d("[SAF] Stored approved payment $authorizationRequestId (count=${transaction.offlineLimitationsStorage.totalCount}, amount=${transaction.offlineLimitationsStorage.totalAmount})")

                // Build approved payload for the response to SDK
                val approvedPayload =
                    createPayPalTransactionApprovedPayload(
                        authorizationRequestId,
                        transaction.transactionInfo.amounts.total.toNetworkAmount(),
                        transaction.offlineReceiptData,
                    )

                // storedAtMs is the transaction time written to the record, not a fresh clock read
                // taken after the write.
                val storedAtMs = now

                PayPalStorePaymentResult.Stored(
                    authorizationRequestId = authorizationRequestId,
                    approvedPayload = approvedPayload,
                    storedAtMs = storedAtMs,
                )
            }

            is PayPalOfflinePaymentStoreResult.Failed -> {
                // On failure no counters change and no payload is built.
                logger.d("[SAF] Failed to store approved payment $authorizationRequestId - ${result.reason}")

                PayPalStorePaymentResult.Failed(
                    authorizationRequestId = authorizationRequestId,
                    reason = result.reason,
                )
            }
        }
    }
}
