/*
 * Declares a chainable builder for the refund request body: each setter returns the builder, build
 * yields JSON text, and create returns a RefundRequestImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

interface RefundRequest {

    fun amount(amount: Long): RefundRequest

    fun cardPaymentUuid(id: String): RefundRequest

    fun reference(reference: TransactionReference): RefundRequest

    fun build(): String

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo): RefundRequest =
            RefundRequestImpl(appInfo, platformInfo)
    }
}
