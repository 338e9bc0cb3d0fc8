@file:JvmName("EncryptorKt")

package com.torlatro.sdk.commons

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.integration.android.AndroidKeysetManager

// Keyset, preference file and master key names for TINK key storage
private const val KEYSET_NAME = "pp_encryption_key_keyset"
private const val PREF_FILE_NAME = "pp_encryption_key_prefs"
private const val MASTER_KEY_URI = "android-keystore://pp_encryption_key"

/**
 * AES-256-GCM through Tink. The keyset lives in shared preferences, itself encrypted with a master
 * key in the Android Keystore where the device has one. Ciphertext travels as Base64.
 */
internal class TinkEncryptorImpl(private val context: Context) : Encryptor {

    private val aead: Aead by lazy {
        AndroidKeysetManager.Builder()
            .withSharedPref(context, KEYSET_NAME, PREF_FILE_NAME)
            .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
            .withMasterKeyUri(MASTER_KEY_URI)
            .build()
            .keysetHandle
            .getPrimitive(Aead::class.java)
    }

    override fun encrypt(plaintext: String): String =
        Base64.encodeToString(aead.encrypt(plaintext.toByteArray(Charsets.UTF_8), ByteArray(0)), Base64.NO_WRAP)

    override fun decrypt(ciphertext: String): String =
        String(aead.decrypt(Base64.decode(ciphertext, Base64.NO_WRAP), ByteArray(0)), Charsets.UTF_8)
}
