package com.torlatro.sdk.commons.network

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the backend envelope {"STATUS": <code>, "PAYLOAD": {...}}; PAYLOAD may be absent or null.
 */
internal class ResponseParserImpl : ResponseParser {

    @Throws(IOException::class)
    override fun parse(json: String): Response = try {
        val envelope = JSONObject(json)
        ResponseImpl(envelope.getInt(KEY_STATUS), envelope.optJSONObject(KEY_PAYLOAD))
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}

internal const val KEY_STATUS = "STATUS"
internal const val KEY_PAYLOAD = "PAYLOAD"
