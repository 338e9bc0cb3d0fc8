package com.torlatro.sdk.commons.network.service

import com.torlatro.sdk.commons.network.KEY_PAYLOAD
import com.torlatro.sdk.commons.network.KEY_STATUS
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the same envelope as the network-package parser. A payload value that is an array keeps
 * each element as a string; any other value becomes a one-element array.
 */
internal class ResponseParserImpl : ResponseParser {

    @Throws(IOException::class)
    override fun parse(json: String): ServiceResponse = try {
        val envelope = JSONObject(json)
        val payload = envelope.optJSONObject(KEY_PAYLOAD)
        ServiceResponse(
            envelope.getInt(KEY_STATUS),
            payload?.keys()?.asSequence()?.associateWith { key ->
                when (val value = payload.get(key)) {
                    is JSONArray -> Array(value.length()) { value.getString(it) }
                    else -> arrayOf(value.toString())
                }
            }.orEmpty()
        )
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}
