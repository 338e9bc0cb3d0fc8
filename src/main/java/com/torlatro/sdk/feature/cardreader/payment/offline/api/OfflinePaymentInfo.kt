/*
 * Summarizes one offline payment by local id, amount and approval time.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

data class OfflinePaymentInfo(val localTransactionId: String?, val amount: Long, val merchantApprovedAt: Long)
