/*
 * Contract for storing offline transactions. Approved ones return a TransactionApprovedPayload and
 * may throw on digest or JSON errors, while declined ones return a UUID. create returns
 * StorePaymentManagerImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import org.json.JSONException
import java.security.NoSuchAlgorithmException
import java.util.UUID

internal interface StorePaymentManager {

    companion object {
        fun create(): StorePaymentManager = StorePaymentManagerImpl()
    }

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun storePayment(transaction: ApprovedOfflineTransaction): TransactionApprovedPayload

    fun storeDeclinedPayment(transaction: DeclinedOfflineTransaction): UUID
}
