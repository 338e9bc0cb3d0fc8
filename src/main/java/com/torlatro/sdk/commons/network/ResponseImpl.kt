/*
 * Keeps a status and an optional JSONObject, and passes the object to the caller's parser on
 * demand.
 */
package com.torlatro.sdk.commons.network

import java.io.IOException
import org.json.JSONObject

class ResponseImpl(override val status: Int, private val payload: JSONObject?) : Response {
    override val hasPayload: Boolean = payload != null

    /**
     * Without a payload this throws IOException before the parser runs, so callers should check
     * hasPayload first.
     */
    @Throws(IOException::class)
    override fun <T> payload(parser: Response.Parser<T>): T =
        parser.parse(payload ?: throw IOException("Response has no payload"))
}
