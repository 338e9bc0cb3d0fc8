package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason
import com.torlatro.sdk.feature.cardreader.payment.transaction

/**
 * Created on first use and logged under the transaction logger's tag.
 */
internal val Log.Companion.PayPalReaderTransactionAuthorizer by lazy { Log.transaction["PayPalReaderTransactionAuthorizer"] }

/**
 * A null receiver and any unlisted reason both map to "Other". ServerError and
 * TokenRetrievalFailure are matched by type, so their contents are not included in the string.
 */
internal fun OrderApiFailureReason?.toOfflineFallbackReason(): String = when (this) {
    OrderApiFailureReason.NetworkError -> "NetworkError"
    OrderApiFailureReason.NetworkTimeout -> "NetworkTimeout"
    OrderApiFailureReason.UnlikelyToSucceedInTime -> "UnlikelyToSucceedInTime"
    is OrderApiFailureReason.ServerError -> "ServerError"
    is OrderApiFailureReason.TokenRetrievalFailure -> "TokenRetrievalFailure"
    OrderApiFailureReason.TooManyRequests -> "TooManyRequests"
    else -> "Other"
}
