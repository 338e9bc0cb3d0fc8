/*
 * Checks that SecureStorage, built over an Encryptor, returns a saved value, keeps only a
 * transformed form of it in its shared preferences, lets a freshly created encryptor read it back,
 * and forgets it on remove. Tink's config is registered before any encryptor is created.
 */
package com.torlatro.sdk.commons

import org.robolectric.RuntimeEnvironment
import com.google.crypto.tink.config.TinkConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {

    @Test
    fun valuesRoundTripEncryptedAndAreRemoved() = runBlocking {
        TinkConfig.register()
        val context = RuntimeEnvironment.getApplication()
        val storage = SecureStorage.create(context, Encryptor.create(context))

        storage.save("account", "merchant-1")

        assertEquals("merchant-1", storage.get("account"))
        // Reads the raw entry straight from the preferences file, bypassing SecureStorage. The !!
        // fails the test if nothing was written under the key, and the next check shows the plain
        // value is not part of what was stored.
        val stored = context.getSharedPreferences("pp_encrypted_storage_prefs", 0).getString("account", null)
        assertFalse(stored!!.contains("merchant-1"))
        // A new encryptor reads the same keyset back.
        assertEquals("merchant-1", SecureStorage.create(context, Encryptor.create(context)).get("account"))
        storage.remove("account")
        assertNull(storage.get("account"))
    }
}
