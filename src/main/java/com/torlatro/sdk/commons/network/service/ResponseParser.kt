/*
 * Parses a JSON string into a ServiceResponse and throws IOException on failure, and create
 * returns a ResponseParserImpl.
 */
package com.torlatro.sdk.commons.network.service

import java.io.IOException

interface ResponseParser {
    companion object {
        fun create(): ResponseParser = ResponseParserImpl()
    }

    @Throws(IOException::class)
    fun parse(json: String): ServiceResponse
}
