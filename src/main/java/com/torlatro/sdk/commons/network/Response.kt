/*
 * Describes a reply as a status plus an optional JSON payload, which callers convert to their own
 * type through a Parser.
 */
package com.torlatro.sdk.commons.network

import java.io.IOException
import org.json.JSONObject

interface Response {
    val status: Int
    val hasPayload: Boolean

    @Throws(IOException::class)
    fun <T> payload(parser: Parser<T>): T

    interface Parser<T> {
        @Throws(IOException::class)
        fun parse(json: JSONObject): T
    }
}
