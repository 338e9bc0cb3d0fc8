@file:JvmName("DatadogUtilKt")

package com.torlatro.sdk.analytics.datadog

import com.torlatro.sdk.Configuration
import com.torlatro.sdk.meta.AppInfo

/**
 * Factory function for creating DatadogUtil instance.
 */
internal fun createDatadogUtil(config: Configuration, appInfo: AppInfo): DatadogUtil {
    // config and appInfo are ignored. Every call returns a new instance.
    return DatadogUtilImpl()
}
