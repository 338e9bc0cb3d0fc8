/*
 * Builds the signature request JSON. SDK and platform info are set at construction, and most
 * setters write top-level fields. reference and localId both write into a separate references
 * object, which build attaches under REFERENCES before serializing.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class SignatureRequestImpl(
    appInfo: AppInfo,
    platformInfo: PlatformInfo
) : SignatureRequest {

    private val request: JSONObject = JSONObject().apply {
        putSdkInfo(appInfo)
        putPlatformInfo(platformInfo)
    }

    private val references = JSONObject()

    override fun identifier(identifier: String) = apply {
        request.put("READER_IDENTIFIER", identifier)
    }

    override fun reference(reference: TransactionReference) = apply {
        reference.packToObject(references)
    }

    /**
     * localUUID sits inside REFERENCES, next to whatever packToObject writes there, not at the top
     * level.
     */
    override fun localId(id: UUID) = apply {
        references.put("localUUID", id.toString())
    }

    /**
     * putOpt skips a null state, so the key is left out rather than written as JSON null.
     */
    override fun protocolState(state: String?) = apply {
        request.putOpt("EMV_PROTOCOL_STATE", state)
    }

    /**
     * Points go through toJSONArray, so nested lists and Triples turn into nested arrays.
     */
    override fun signature(signature: Signature) = apply {
        request.putOpt("SIGNATURE_POINTS", signature.points.toJSONArray())
    }

    /**
     * Nothing here removes SIGNATURE_POINTS, so calling both signature and skipSignature sends
     * both keys.
     */
    override fun skipSignature() = apply {
        request.put("SIGNATURE_SKIPPED", true)
    }

    // Nested lists and triples become nested JSON arrays
    fun <T> List<T>.toJSONArray(): JSONArray = JSONArray().also { json ->
        for (point in this) {
            // Lists recurse, Triples become three-element lists and then recurse, and anything
            // else is put as is; for example, listOf(Triple(1, 2, 3)) gives [[1,2,3]].
            when (point) {
                is List<*> -> json.put(point.toJSONArray())
                is Triple<*, *, *> -> json.put(point.toList().toJSONArray())
                else -> json.put(point)
            }
        }
    }

    /**
     * REFERENCES is put again on each call, so references added after an earlier build appear in
     * the next one.
     */
    override fun build() = request.apply {
        put("REFERENCES", references)
    }.toString()
}
