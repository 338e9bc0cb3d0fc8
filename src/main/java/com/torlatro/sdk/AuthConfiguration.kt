/*
 * Contract that builds auth dependencies for an environment, with a hook for OkHttp client setup.
 */
package com.torlatro.sdk

import android.content.Context

import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.meta.AppInfo

import okhttp3.OkHttpClient

interface AuthConfiguration {
    /**
     * The result may be null; okHttpConfigurator receives the client builder to adjust.
     */
    fun createDependencies(
        context: Context,
        appInfo: AppInfo,
        debuggable: Boolean,
        okHttpConfigurator: (OkHttpClient.Builder) -> Unit
    ): AuthDependencies?
    val environment: Environment
}
