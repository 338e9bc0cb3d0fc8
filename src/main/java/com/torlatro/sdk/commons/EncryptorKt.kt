@file:JvmName("EncryptorKt")

package com.torlatro.sdk.commons

// Keyset, preference file and master key names for TINK key storage
private const val KEYSET_NAME = "pp_encryption_key_keyset"
private const val PREF_FILE_NAME = "pp_encryption_key_prefs"
private const val MASTER_KEY_URI = "android-keystore://pp_encryption_key"
