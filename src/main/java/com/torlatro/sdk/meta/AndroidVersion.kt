/*
 * Names the Android releases the SDK compares against, each with its API level.
 */
package com.torlatro.sdk.meta

import android.os.Build

enum class AndroidVersion(val apiLevel: Int) {
    Marshmallow(Build.VERSION_CODES.M),
    Nougat(Build.VERSION_CODES.N),
    Pie(Build.VERSION_CODES.P),
    Android10(Build.VERSION_CODES.Q),
    Android12(Build.VERSION_CODES.S),
}
