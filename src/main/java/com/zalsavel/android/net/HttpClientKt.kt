/*
 * Provides the shared, lazily created thread pool used for async calls and a DSL function that
 * configures and builds a client.
 */
package com.zalsavel.android.net

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * The core size is half the processors but at least 2, so 8 processors give 4, and the
 * SynchronousQueue makes extra tasks start new threads, which end after 30 idle seconds.
 */
internal val httpClientExecutor: Lazy<ThreadPoolExecutor> = lazy {
    ThreadPoolExecutor(
            max(2, Runtime.getRuntime().availableProcessors().div(2)),
            Int.MAX_VALUE,
            30,
            TimeUnit.SECONDS,
            SynchronousQueue()
    )
}

fun httpClient(block: HttpClient.Builder.() -> Unit): HttpClient = HttpClient.builder().apply(block).build()
