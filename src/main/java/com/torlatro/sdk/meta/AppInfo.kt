package com.torlatro.sdk.meta

import android.content.Context

/**
 * The SDK and host application versions and the id of this installation, sent with backend requests.
 */
interface AppInfo {
    val sdkVersion: String
    val sdkVersionCode: Int
    val appVersion: String
    val deviceId: String

    companion object
}

// Same values as TorlatroSDKImpl.versionName and versionCode.
private const val SDK_VERSION = "2.52.0"
private const val SDK_VERSION_CODE = 25_200

fun AppInfo.Companion.create(context: Context, deviceId: String): AppInfo {
    val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    return object : AppInfo {
        override val sdkVersion = SDK_VERSION
        override val sdkVersionCode = SDK_VERSION_CODE
        override val appVersion = appVersion
        override val deviceId = deviceId

        override fun toString() = "AppInfo(sdk=$sdkVersion, app=$appVersion)"
    }
}
