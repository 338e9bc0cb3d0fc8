/*
 * Stores strings in one private SharedPreferences file; a missing key reads as null.
 */
package com.torlatro.sdk.meta

import android.content.Context

/**
 * A named private SharedPreferences file.
 */
class Preferences(context: Context, name: String) {

    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) {
        // apply saves in the background and does not wait for the write.
        prefs.edit().putString(key, value).apply()
    }
}
