/*
 * Builds the abort request as a JSON object. The SDK and platform info are written when the object
 * is created, and the setters fill either the top-level object or a nested references object.
 * build() attaches the references and serialises the whole request.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID
import org.json.JSONObject

internal class AbortRequestImpl(appInfo: AppInfo, platformInfo: PlatformInfo) : AbortRequest {
    private val request = JSONObject()
    private val references = JSONObject()

    init {
        request.putSdkInfo(appInfo)
        request.putPlatformInfo(platformInfo)
    }

    /**
     * The references are attached only here, so any setter call made before build() appears in the
     * output.
     */
    override fun build(): String = request
        .put("REFERENCES", references)
        .toString()

    override fun identifier(identifier: String) = request
        .putOpt("READER_IDENTIFIER", identifier)
        .run { this@AbortRequestImpl }

    override fun localId(id: UUID) = references
        .put("localUUID", id.toString())
        .run { this@AbortRequestImpl }

    /**
     * putOpt skips a null reason, so a reason set earlier stays in place.
     */
    override fun reason(reason: String?) = request
        .putOpt("REVERSAL_REASON", reason)
        .run { this@AbortRequestImpl }

    /**
     * The reference writes its own fields into the shared references object, and its return value
     * is discarded.
     */
    override fun reference(reference: TransactionReference) = reference
        .packToObject(references)
        .let { this@AbortRequestImpl }
}
