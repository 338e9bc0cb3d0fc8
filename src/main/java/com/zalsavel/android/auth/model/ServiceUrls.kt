package com.zalsavel.android.auth.model

import com.zalsavel.android.net.HttpUrl

/**
 * The addresses of one service, in order of preference; [current] is the first.
 */
class ServiceUrls private constructor(val urls: List<HttpUrl>) {

    val current: HttpUrl
        get() = urls.first()

    companion object {
        fun create(urls: List<HttpUrl>): ServiceUrls = ServiceUrls(urls)
    }
}
