/*
 * Declares a chainable builder for a deferred request: each setter returns the builder so calls
 * can be strung together, and build() renders everything collected as one string.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference

internal interface DeferredRequest {
    fun getReferencesString(): String
    fun gratuityAmount(amount: Long): DeferredRequest
    fun amount(amount: Long): DeferredRequest
    fun location(lastLocation: LocationData?): DeferredRequest
    fun userId(userId: String): DeferredRequest
    fun build(): String
    fun merchantDeclineReason(declineReason: MerchantDeclineReason): DeferredRequest
    fun referenceNumber(referenceNumber: String): DeferredRequest
    fun merchantApproved(approved: Boolean): DeferredRequest
    fun references(reference: TransactionReference): DeferredRequest
    fun descriptor(descriptors: List<ByteArray>): DeferredRequest
    fun event(responses: List<ByteArray>): DeferredRequest
    fun localTransactionId(localTransactionId: String): DeferredRequest

    companion object {
        /**
         * Each call returns a new DeferredRequestImpl, so no builder state is shared between
         * requests.
         */
        fun create(): DeferredRequest = DeferredRequestImpl()
    }
}
