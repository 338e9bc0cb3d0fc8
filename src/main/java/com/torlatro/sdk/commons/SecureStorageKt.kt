/*
 * Keeps encrypted string values in a private preference file beside a version marker. Construction
 * wipes the file when the marker differs from CURRENT_VERSION. clearAll rewrites the marker, so
 * the next construction keeps the file. Every write commits synchronously on the IO dispatcher.
 */
@file:JvmName("SecureStorageKt")

package com.torlatro.sdk.commons

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PREF_FILE_NAME = "pp_encrypted_storage_prefs"
private const val STORAGE_VERSION_KEY = "_secure_storage_version"
private const val CURRENT_VERSION = 1

/**
 * Values are encrypted with [encryptor] before they reach the preference file; keys stay plain.
 * A value that no longer decrypts (a lost keyset) reads as absent.
 */
internal class SecureStorageImpl(context: Context, private val encryptor: Encryptor) : SecureStorage {

    private val prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).also {
        // A missing marker reads as 0, so a new file is also wiped: a stored 0 differs from 1,
        // which clears the file and writes 1.
        if (it.getInt(STORAGE_VERSION_KEY, 0) != CURRENT_VERSION) {
            it.edit().clear().putInt(STORAGE_VERSION_KEY, CURRENT_VERSION).apply()
        }
    }

    override suspend fun save(key: String, value: String): Boolean = withContext(Dispatchers.IO) {
        prefs.edit().putString(key, encryptor.encrypt(value)).commit()
    }

    override suspend fun get(key: String): String? = withContext(Dispatchers.IO) {
        prefs.getString(key, null)?.let { runCatching { encryptor.decrypt(it) }.getOrNull() }
    }

    override suspend fun remove(key: String) {
        withContext(Dispatchers.IO) { prefs.edit().remove(key).commit() }
    }

    /**
     * Checks presence only, without decrypting, so it can be true while get returns null.
     */
    override fun has(key: String): Boolean = prefs.contains(key)

    override suspend fun clearAll() {
        withContext(Dispatchers.IO) { prefs.edit().clear().putInt(STORAGE_VERSION_KEY, CURRENT_VERSION).commit() }
    }
}
