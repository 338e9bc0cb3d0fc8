/*
 * Builds requests step by step: Request.Builder collects url, method, headers and body, and build
 * throws when no url was set. RequestBody exposes a body's type, length and a stream over it.
 * MultiPartFormDataBody encodes its file parts with OkHttp's MultipartBody into one byte array.
 * Each later read then gets a fresh stream over those same bytes.
 */
package com.zalsavel.android.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.Buffer
import java.io.File
import java.io.InputStream

class Request(val url: HttpUrl, val method: HttpMethod, val headers: Headers, val body: RequestBody?) {

    class Builder {
        private var url: HttpUrl? = null
        private var method = HttpMethod.GET
        /**
         * build hands this map itself to the Request, so requests built twice from one builder
         * share one Headers.
         */
        private val headers = Headers()
        private var body: RequestBody? = null

        fun setUrl(url: HttpUrl) = apply { this.url = url }

        fun setMethod(method: HttpMethod) = apply { this.method = method }

        /** Adds [value] to the values of [name]. */
        fun header(name: String, value: String) = apply { headers[name] = headers[name].orEmpty() + value }

        /** The body's content type is sent unless a Content-Type header was given. */
        fun setBody(body: RequestBody) = apply {
            this.body = body
            // putIfAbsent keeps a Content-Type given earlier, e.g. header("Content-Type",
            // "text/plain") before setBody(json) still sends text/plain; a header call after
            // setBody appends a second value.
            headers.putIfAbsent("Content-Type", listOf(body.contentType.toString()))
        }

        /**
         * Going through setBody puts the multipart content type, with its boundary, into the
         * Content-Type header.
         */
        fun multiPartFormDataBody(block: MultiPartFormDataBody.Builder.() -> Unit) =
            setBody(MultiPartFormDataBody.Builder().apply(block).build())

        /**
         * checkNotNull throws IllegalStateException with this message when setUrl was never
         * called.
         */
        fun build() = Request(checkNotNull(url) { "A request needs a url" }, method, headers, body)
    }
}

/** Builds a request; the method is GET unless set. */
fun request(block: Request.Builder.() -> Unit): Request = Request.Builder().apply(block).build()

interface RequestBody {
    val contentType: ContentType
    val contentLength: Long

    /** A new stream over the whole body on each read. */
    val inputStream: InputStream
}

/** A multipart/form-data body, encoded once when built. */
class MultiPartFormDataBody private constructor(override val contentType: ContentType, private val bytes: ByteArray) : RequestBody {
    /**
     * The length counts the whole encoding, boundaries and part headers included, not just the
     * file bytes.
     */
    override val contentLength: Long get() = bytes.size.toLong()
    override val inputStream: InputStream get() = bytes.inputStream()

    class Builder {
        private val parts = MultipartBody.Builder().setType(MultipartBody.FORM)

        fun file(block: FilePart.() -> Unit) {
            val part = FilePart().apply(block)
            // Without fileName the file's own name is sent; a null contentType gives a part with
            // no media type.
            parts.addFormDataPart(part.name, part.fileName ?: part.file.name, part.file.asRequestBody(part.contentType?.toString()?.toMediaType()))
        }

        fun build(): MultiPartFormDataBody {
            val body = parts.build()
            // writeTo reads the files now, so their contents are fixed when build runs.
            val buffer = Buffer().also { body.writeTo(it) }
            // OkHttp's content type string already holds the boundary and no charset is given, so
            // ContentType.toString returns it unchanged.
            return MultiPartFormDataBody(ContentType(body.contentType().toString()), buffer.readByteArray())
        }
    }

    /**
     * name and file are lateinit: a file block that leaves either unset throws
     * UninitializedPropertyAccessException in file().
     */
    class FilePart {
        lateinit var name: String
        lateinit var file: File
        var fileName: String? = null
        var contentType: ContentType? = null
    }
}
