/*
 * Declares a chainable builder for the signature submission body. It sets the reader identifier,
 * transaction references, a local id, the protocol state, and signature points and/or a skipped
 * flag. build returns JSON text, and create returns SignatureRequestImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID

interface SignatureRequest {

    fun identifier(identifier: String): SignatureRequest

    fun reference(reference: TransactionReference): SignatureRequest

    fun localId(id: UUID): SignatureRequest

    fun protocolState(state: String?): SignatureRequest

    fun signature(signature: Signature): SignatureRequest

    fun skipSignature(): SignatureRequest

    fun build(): String

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo): SignatureRequest =
            SignatureRequestImpl(appInfo, platformInfo)
    }
}
