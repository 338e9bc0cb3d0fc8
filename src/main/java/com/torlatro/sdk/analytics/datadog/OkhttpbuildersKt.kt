@file:JvmName("OkhttpbuildersKt")

package com.torlatro.sdk.analytics.datadog

import okhttp3.OkHttpClient

/**
 * Extension for configuring OkHttpClient with Datadog.
 */
internal fun OkHttpClient.Builder.configureDatadog(datadogUtil: DatadogUtil): OkHttpClient.Builder {
    // Lets the util configure this builder, then returns this builder
    datadogUtil.configureOkHttp(this)
    // The util's return value is dropped. The caller's own builder is what the chain continues
    // with.
    return this
}
