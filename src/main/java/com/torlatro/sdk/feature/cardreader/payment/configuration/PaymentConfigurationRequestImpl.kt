/*
 * Fills a JSONObject once at construction through the putSdkInfo and putPlatformInfo extensions,
 * and build() serializes that same object on every call.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject

internal class PaymentConfigurationRequestImpl internal constructor(
    appInfo: AppInfo,
    platformInfo: PlatformInfo
) : PaymentConfigurationRequest {

    /**
     * Exposed to Java as a plain field, so keys added to it later still show up in build().
     */
    @JvmField
    val request = JSONObject().apply {
        putSdkInfo(appInfo)
        putPlatformInfo(platformInfo)
    }

    override fun build(): String {
        return request.toString()
    }
}
