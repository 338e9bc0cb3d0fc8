@file:JvmName("OAuthUriManagerKt")

package com.zalsavel.android.auth

import java.security.MessageDigest
import java.security.SecureRandom

// PKCE code verifier: 32 random bytes, Base64 encoded
internal fun generateCodeVerifier(): String {
    val random = SecureRandom()
    // 32 bytes give 256 bits of randomness before Base64 encoding.
    val buffer = ByteArray(32)
    random.nextBytes(buffer)
    return buffer.toBase64()
}

// PKCE code challenge: Base64 of the SHA-256 digest of the ASCII verifier
internal fun generateCodeChallenge(verifier: String): String {
    // Base64 output is plain ASCII, so this encoding keeps every character.
    val bytes = verifier.toByteArray(Charsets.US_ASCII)
    val messageDigest = MessageDigest.getInstance("SHA-256")
    messageDigest.update(bytes, 0, bytes.size)
    // SHA-256 always yields 32 bytes, whatever the verifier length.
    val digest = messageDigest.digest()
    return digest.toBase64()
}
