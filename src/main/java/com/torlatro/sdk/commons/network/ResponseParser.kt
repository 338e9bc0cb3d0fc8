/*
 * Turns a JSON string into a Response, and create returns a ResponseParserImpl.
 */
package com.torlatro.sdk.commons.network

import java.io.IOException

interface ResponseParser {
    companion object {
        fun create(): ResponseParser = ResponseParserImpl()
    }

    @Throws(IOException::class)
    fun parse(json: String): Response
}
