package com.zalsavel.android.net

import java.net.CookieManager
import java.net.CookieStore
import java.net.HttpCookie

/** Keeps cookies between clients and runs, e.g. in preferences. */
interface CookiesStorage {
    fun load(): List<HttpCookie>

    fun save(cookies: List<HttpCookie>)
}

/**
 * An in-memory cookie store filled from [storage]; [commit] writes what it then holds back to it.
 */
class CookiesStorageWrapper(
    private val storage: CookiesStorage,
    private val store: CookieStore = CookieManager().cookieStore
) : CookieStore by store {

    init {
        storage.load().forEach { store.add(null, it) }
    }

    fun commit() = storage.save(store.cookies)
}
