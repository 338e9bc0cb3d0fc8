/*
 * Sub-states of the validating stage: one holds the raw byte-array responses, the other the
 * approved payload, and both may carry cached order data.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData

internal interface TransactionValidatorState : TransactionReaderStates.Validating {
    interface Validating : TransactionValidatorState {
        val cachedOrderApiData: CachedOrderApiData?
        val response: List<ByteArray>
    }

    interface Validated : TransactionValidatorState {
        val payload: TransactionApprovedPayload
        val cachedOrderApiData: CachedOrderApiData?
    }
}
