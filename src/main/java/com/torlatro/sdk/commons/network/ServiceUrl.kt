/*
 * Builds full URLs from a base URL and a path, and can be marked invalid, as
 * ResponseWrapper.invalidateUrl does.
 */
package com.torlatro.sdk.commons.network

interface ServiceUrl {
    fun baseUrl(): String
    fun url(path: String): String
    fun invalidate()
}
