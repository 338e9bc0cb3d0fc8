/*
 * Holds the refunds logger, created lazily on first use, along with the finished-refund limit and
 * the two card payment endpoint paths.
 */
@file:JvmName("RefundsManagerKt")

package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.util.Log

private val refundsManagerDelegate: Lazy<Log> = lazy { Log["RefundsManager"] }

internal val Log.Companion.refundsManager: Log
    get() {
        return refundsManagerDelegate.value
    }

internal const val MAX_FINISHED_REFUNDS = 1
internal const val URL_SUN_CHECK_REFUNDABLE_CARD_PAYMENT = "payment/card/refundable"
internal const val URL_SUN_READ_CARD_PAYMENT = "payment/card"
