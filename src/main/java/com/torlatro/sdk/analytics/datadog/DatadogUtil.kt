/*
 * Declares a Module contract for reporting actions and errors tagged with user identity, plus a
 * hook that receives an OkHttp builder and returns one.
 */
package com.torlatro.sdk.analytics.datadog

import com.torlatro.sdk.core.Module
import okhttp3.OkHttpClient

/**
 * Util for interaction with DataDog reporting.
 */
internal interface DatadogUtil: Module {
    fun init()
    /**
     * attributes defaults to null, so a message can be reported on its own.
     */
    fun trackDataDogAction(message: String, attributes: Map<String, String>? = null)
    fun setDataDogUserId(userId: String)
    fun setDataDogUserUUID(uuid: String)
    fun setDataDogUserOrganizationUUID(orgUuid: String)
    fun trackDataDogError(throwable: Throwable)
    fun configureOkHttp(builder: OkHttpClient.Builder): OkHttpClient.Builder
    companion object {
        internal val TYPE: Class<DatadogUtil> = DatadogUtil::class.java
    }
}
