package com.zalsavel.android.net

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * An http or https address. [url] keeps the text as it was given; [parse] throws
 * IllegalArgumentException for text that is no such address.
 */
class HttpUrl private constructor(val url: String) {
    private val parsed = url.toHttpUrl()

    val scheme: String get() = parsed.scheme
    val host: String get() = parsed.host
    val pathSegments: List<String> get() = parsed.pathSegments

    override fun toString() = url

    class Builder(url: HttpUrl) {
        private val builder = url.parsed.newBuilder()

        /** Adds the pair, encoded, to the query. */
        fun queryParam(name: String, value: String): Builder = apply { builder.addQueryParameter(name, value) }

        fun build(): HttpUrl = HttpUrl(builder.build().toString())
    }

    companion object {
        fun parse(url: String): HttpUrl = HttpUrl(url)
    }
}
