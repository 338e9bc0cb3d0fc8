@file:JvmName("SecureStorageKt")

package com.torlatro.sdk.commons

/**
 * This name differs from the keyset prefs file name in EncryptorKt.
 */
private const val PREF_FILE_NAME = "pp_encrypted_storage_prefs"
private const val STORAGE_VERSION_KEY = "_secure_storage_version"
private const val CURRENT_VERSION = 1
