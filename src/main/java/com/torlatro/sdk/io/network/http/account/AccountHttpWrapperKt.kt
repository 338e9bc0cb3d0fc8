/*
 * Holds the path segments that AccountHttpWrapperImpl appends to service and lookup URLs, plus a
 * factory that builds the wrapper with Dispatchers.IO as its dispatcher for network calls.
 */
@file:JvmName("AccountHttpWrapperKt")

package com.torlatro.sdk.io.network.http.account

import android.content.Context
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.meta.AppInfo
import kotlinx.coroutines.Dispatchers

internal const val PATH_SEGMENT_V1 = "v1"
internal const val PATH_SEGMENT_ACCOUNT = "account"
internal const val PATH_SEGMENT_SERVICE_URLS = "serviceurls"
internal const val PATH_SEGMENT_SERVICE_UAT = "uat"

internal fun createAccountHttpWrapper(
    context: Context,
    appInfo: AppInfo,
    datadogUtil: DatadogUtil,
): AccountHttpWrapper = AccountHttpWrapperImpl(Dispatchers.IO, context, appInfo, datadogUtil)
