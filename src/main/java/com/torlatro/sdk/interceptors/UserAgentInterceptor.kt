package com.torlatro.sdk.interceptors

import android.os.Build
import com.torlatro.sdk.meta.AppInfo
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the SDK, its version and the host app's version in every request.
 */
class UserAgentInterceptor(private val appInfo: AppInfo) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header(
                "User-Agent",
                "TorlatroSDK/${appInfo.sdkVersion} (${appInfo.sdkVersionCode}; Android ${Build.VERSION.RELEASE}; app ${appInfo.appVersion})"
            )
            .build()
    )
}
