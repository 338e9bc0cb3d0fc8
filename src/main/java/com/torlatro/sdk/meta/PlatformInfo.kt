/*
 * Reads the device's OS release, maker and model from Build, and compares the running API level
 * with an AndroidVersion.
 */
package com.torlatro.sdk.meta

import android.os.Build

interface PlatformInfo {
    val osVersion: String
    val manufacturer: String
    val model: String

    fun isVersionAtLeast(version: AndroidVersion): Boolean
}

internal object PlatformInfoImpl : PlatformInfo {
    override val osVersion: String get() = Build.VERSION.RELEASE
    override val manufacturer: String get() = Build.MANUFACTURER
    override val model: String get() = Build.MODEL

    /**
     * True on the level itself: an SDK_INT of 29 meets Android10.
     */
    override fun isVersionAtLeast(version: AndroidVersion) = Build.VERSION.SDK_INT >= version.apiLevel
}
