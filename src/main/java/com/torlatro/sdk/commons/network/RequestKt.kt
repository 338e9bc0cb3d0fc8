/*
 * Common fields of the JSON requests sent to the payment backend. Binary data goes as upper-case
 * hex, the form the backend uses for reader commands.
 */
package com.torlatro.sdk.commons.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.io.toHexString
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.putSdkInfo(appInfo: AppInfo): JSONObject = apply {
    put("SDK_VERSION", appInfo.sdkVersion)
    put("APP_VERSION", appInfo.appVersion)
    put("DEVICE_ID", appInfo.deviceId)
}

fun JSONObject.putPlatformInfo(platformInfo: PlatformInfo): JSONObject = apply {
    put("DEVICE_PLATFORM", "ANDROID")
    put("OS_VERSION", platformInfo.osVersion)
    put("DEVICE_MANUFACTURER", platformInfo.manufacturer)
    put("DEVICE_MODEL", platformInfo.model)
}

fun JSONObject.putLastLocation(location: LocationData): JSONObject = apply {
    put(
        "LOCATION",
        JSONObject()
            .put("LATITUDE", location.latitude)
            .put("LONGITUDE", location.longitude)
            .put("ACCURACY", location.accuracy)
    )
}

fun JSONObject.putBuffer(key: String, data: ByteArray): JSONObject = put(key, data.toHexString())

fun JSONObject.putBuffer(key: String, data: List<ByteArray>): JSONObject =
    put(key, JSONArray(data.map { it.toHexString() }))
