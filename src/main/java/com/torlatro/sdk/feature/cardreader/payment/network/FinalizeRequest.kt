/*
 * Declares a chainable builder for a finalize request, in which each setter returns the builder
 * and build() yields the request as a string. create() supplies the JSONObject-based
 * implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID

internal interface FinalizeRequest {
    fun identifier(identifier: String): FinalizeRequest
    fun localId(id: UUID): FinalizeRequest
    fun reference(reference: TransactionReference): FinalizeRequest
    fun build(): String

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo): FinalizeRequest = FinalizeRequestImpl(appInfo, platformInfo)
    }
}
