/*
 * Defines a chained builder for an abort request: each setter returns a builder, and build()
 * produces the finished request as a String.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID

interface AbortRequest {
    fun localId(id: UUID): AbortRequest
    fun identifier(identifier: String): AbortRequest
    fun reference(reference: TransactionReference): AbortRequest
    fun reason(reason: String?): AbortRequest
    fun build(): String

    companion object {
        /**
         * Returns the JSON-based implementation, which writes the app and platform info when it is
         * created.
         */
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo): AbortRequest {
            return AbortRequestImpl(appInfo, platformInfo)
        }
    }
}
