/*
 * Builds the refund request JSON: SDK and platform info are written at construction, setters put
 * fields on one shared object, and references collect in a separate object that build attaches
 * under REFERENCES before serializing.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject

internal class RefundRequestImpl(
    appInfo: AppInfo,
    platformInfo: PlatformInfo
) : RefundRequest {

    private val request: JSONObject = JSONObject().apply {
        putSdkInfo(appInfo)
        putPlatformInfo(platformInfo)
    }

    private val references = JSONObject()

    override fun amount(amount: Long) = apply {
        request.put("REFUND_AMOUNT", amount)
    }

    override fun cardPaymentUuid(id: String) = apply {
        request.put("CARD_PAYMENT_UUID", id)
    }

    override fun reference(reference: TransactionReference) = apply {
        reference.packToObject(references)
    }

    /**
     * build changes the held request itself, so setters called after build show up in the next
     * build, which puts REFERENCES again.
     */
    override fun build() = request.apply {
        put("REFERENCES", references)
    }.toString()
}
