/*
 * Satisfies the reporting contract without reporting anything: init writes only a debug log line,
 * every tracking and identity call discards its input, and the OkHttp hook hands back the same
 * builder it received.
 */
package com.torlatro.sdk.analytics.datadog

import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import okhttp3.OkHttpClient

/**
 * DatadogUtil implementation that only logs initialization and reports nothing.
 */
internal class DatadogUtilImpl : DatadogUtil, Loggable {

    override val logTag = "DatadogUtil"

    override fun init() {
        debug("Datadog initialization skipped")
    }

    override fun trackDataDogAction(message: String, attributes: Map<String, String>?) {
        // No-op
    }

    override fun setDataDogUserId(userId: String) {
        // No-op
    }

    override fun setDataDogUserUUID(uuid: String) {
        // No-op
    }

    override fun setDataDogUserOrganizationUUID(orgUuid: String) {
        // No-op
    }

    override fun trackDataDogError(throwable: Throwable) {
        // No-op
    }

    override fun configureOkHttp(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // Return unchanged builder
        return builder
    }

    override fun start() {
        // The qualified super call selects the DatadogUtil (Module) implementation of start; stop
        // below does the same.
        super<DatadogUtil>.start()
    }

    override fun stop() {
        super<DatadogUtil>.stop()
    }
}
