/*
 * Turns an offline card transaction into a stored record that can be forwarded later. For approved
 * and declined transactions alike, it requires a user UUID and creates a fresh local id with a
 * reference number derived from it. It then builds a DeferredRequest, computes an expiry from the
 * wall clock plus the retention period, writes the record to the matching storage and updates the
 * offline limitation counters. Approved payments also put the reference number into the offline
 * receipt data and return a receipt payload; declined ones return the generated UUID.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.payment.network.DeferredRequest
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.forwardPayments
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.createOfflineApprovedPayload

import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONException

/**
 * Keeps no state apart from the logger, so each call works only on the transaction object it is
 * given.
 */
internal class StorePaymentManagerImpl : StorePaymentManager {
    private val logger = Log.forwardPayments

    /**
     * Adds the retention period, converted from seconds to milliseconds, to a millisecond
     * timestamp; for example 1,000 ms plus 60 seconds gives 61,000 ms.
     */
    fun calculateExpiryTime(localTransactionTime: Long, retentionSeconds: Long): Long {
        return localTransactionTime + TimeUnit.SECONDS.toMillis(retentionSeconds)
    }

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    override fun storePayment(transaction: ApprovedOfflineTransaction): TransactionApprovedPayload {
        // A missing user config or UUID aborts before anything is stored or counted.
        val userId = transaction.userConfig?.userUUID ?: throw Exception("Start offline payment failed due to userID is null")

        val localTransactionId = UUIDFactory.createUUID1().toString()
        // The reference number is derived from the bytes of the id string, so it stays tied to
        // that id.
        val localReferenceNumber = toReferenceNumber(localTransactionId.toByteArray())

        val deferredRequestBuilder = DeferredRequest.create()
            .localTransactionId(localTransactionId)
            .userId(userId)
            .references(transaction.transactionInfo.reference)
            .referenceNumber(localReferenceNumber)
            .event(transaction.onlineAuthEvent)
            .descriptor(transaction.txConfig.descriptors.orEmpty())
            .location(transaction.location)

        (transaction.transactionInfo.gratuity as? GratuityInfo.Value)?.let {
            // Only a concrete gratuity value is added to the request; any other GratuityInfo case
            // leaves it out.
            deferredRequestBuilder.gratuityAmount(it.amount)
        }

        // Reference number for the offline receipt
        transaction.offlineReceiptData.referenceNumber = localReferenceNumber

        // Built after the receipt reference is set; the builder is still used below for its
        // references string.
        val deferredRequest = deferredRequestBuilder.build()

        val localTransactionTime = transaction.platform.clock.currentWallTime
        // The same wall-clock reading is stored as the transaction time, used for the expiry and
        // put on the receipt payload.
        val expiryTime = calculateExpiryTime(localTransactionTime, transaction.retentionSeconds)

        transaction.offlinePaymentStorage.store(
            StoredPayment(
                localTransactionId = localTransactionId,
                userId = userId,
                paymentSessionId = transaction.paymentSessionId,
                references = deferredRequestBuilder.getReferencesString(),
                localTransactionTime = localTransactionTime,
                expiryTime = expiryTime,
                amount = transaction.transactionInfo.amount(),
                deferredRequest = deferredRequest
            )
        )
        // Counters change only after the store call returns, so a store that throws leaves the
        // limits unchanged.
        transaction.offlineLimitationsStorage.onTransactionInserted(
            transaction.transactionInfo.amount()
        )
        logger.d("[SAF] Store approved payment $localTransactionId (count=${transaction.offlineLimitationsStorage.totalCount}, amount=${transaction.offlineLimitationsStorage.totalAmount})")

        // The payload carries the same local id and time as the stored record, which links the
        // receipt to it.
        return createOfflineApprovedPayload(
            transaction.transactionInfo,
            transaction.offlineReceiptData,
            localTransactionId,
            transaction.transactionInfo.reference,
            localTransactionTime,
        )
    }

    override fun storeDeclinedPayment(transaction: DeclinedOfflineTransaction): UUID {
        val userId = transaction.userConfig?.userUUID ?: throw Exception("Start offline payment failed due to userID is null")
        // This UUID is returned to the caller, and its string form is the stored local id.
        val referenceNumber = UUIDFactory.createUUID1()
        val tempLocalTransactionId = referenceNumber.toString()
        val tempLocalReferenceNumber = toReferenceNumber(tempLocalTransactionId.toByteArray())
        val deferredRequest = DeferredRequest.create()
            .localTransactionId(tempLocalTransactionId)
            .userId(userId)
            .references(transaction.transactionReference)
            .referenceNumber(tempLocalReferenceNumber)
            .event(transaction.readerEvent)
            .descriptor(transaction.descriptors)
            .merchantApproved(false)
            .merchantDeclineReason(transaction.declineReason)
            .amount(transaction.amount)
            .location(transaction.location)
            .build()

        val expiryTime = calculateExpiryTime(transaction.platform.clock.currentWallTime, transaction.retentionSeconds)

        transaction.declinedOfflinePaymentStorage.store(
            StoredDeclinedPayment(
                localTransactionId = tempLocalTransactionId,
                localTransactionTime = transaction.platform.clock.currentWallTime,
                expiryTime = expiryTime,
                deferredRequest = deferredRequest,
                paymentSessionId = transaction.paymentSessionId
            )
        )
        // Declined records bump the counters without passing an amount, unlike approved ones.
        transaction.offlineLimitationsStorage.onDeclinedTransactionInserted()
        logger.d("[SAF] Store declined payment $tempLocalTransactionId (count=${transaction.offlineLimitationsStorage.totalCount}, amount=${transaction.offlineLimitationsStorage.totalAmount})")
        return referenceNumber
    }
}
