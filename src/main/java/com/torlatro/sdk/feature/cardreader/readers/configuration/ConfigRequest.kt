/*
 * A chainable builder for the JSON body of a configuration request, finished by build.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

internal interface ConfigRequest {

    fun identifier(identifier: String?): ConfigRequest

    fun protocolState(state: String?): ConfigRequest

    fun context(context: String?): ConfigRequest

    fun responses(responses: List<ByteArray>): ConfigRequest

    fun currency(currency: String?): ConfigRequest

    fun serial(serial: String?): ConfigRequest

    fun chunkSize(size: Int): ConfigRequest

    fun build(): String

    companion object {

        /**
         * JvmName lets Java callers write ConfigRequest.create(...) in place of invoke.
         */
        @JvmName("create")
        operator fun invoke(appInfo: AppInfo, platformInfo: PlatformInfo): ConfigRequest = ConfigRequestImpl(appInfo, platformInfo)
    }
}
