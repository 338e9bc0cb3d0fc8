/*
 * Declares a request that builds a string from app and platform info, with a factory returning the
 * JSON-backed implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

interface PaymentConfigurationRequest {
    fun build(): String

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo): PaymentConfigurationRequest {
            return PaymentConfigurationRequestImpl(appInfo, platformInfo)
        }
    }
}
