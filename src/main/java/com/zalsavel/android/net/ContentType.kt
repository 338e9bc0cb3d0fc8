package com.zalsavel.android.net

import java.nio.charset.Charset

/** A media type, written as it goes in a Content-Type header: "application/json; charset=UTF-8". */
class ContentType(val mimeType: String, val charset: Charset? = null) {
    override fun toString() = if (charset == null) mimeType else "$mimeType; charset=${charset.name()}"

    companion object {
        val APPLICATION_JSON = ContentType("application/json", Charsets.UTF_8)
    }
}
