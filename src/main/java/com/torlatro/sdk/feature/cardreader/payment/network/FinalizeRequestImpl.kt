/*
 * Assembles the finalize request as a JSON object. The constructor adds SDK and platform info,
 * identifier sets a top-level field, and localId and reference fill a nested references object
 * that build attaches before serializing.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject
import java.util.UUID

internal class FinalizeRequestImpl(appInfo: AppInfo, platformInfo: PlatformInfo) : FinalizeRequest {
    private val request = JSONObject()
    private val references = JSONObject()

    init {
        request.putSdkInfo(appInfo)
        request.putPlatformInfo(platformInfo)
    }

    override fun identifier(identifier: String) = apply {
        request.putOpt("READER_IDENTIFIER", identifier)
    }

    override fun localId(id: UUID) = apply {
        references.put("localUUID", id.toString())
    }

    override fun reference(reference: TransactionReference) = apply {
        reference.packToObject(references)
    }

    override fun build(): String {
        // The references are attached only here, so a later build call puts the object again and
        // includes setters called after the previous build.
        request.put("REFERENCES", references)
        return request.toString()
    }
}
