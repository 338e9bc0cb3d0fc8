/*
 * Declares how OAuth authorization URIs are built from an OAuthUriSpec. It also declares get,
 * delete and clear operations for code verifiers kept per string key.
 */
package com.zalsavel.android.auth

import android.net.Uri
import com.zalsavel.android.auth.repository.BaseUriRepository
import com.zalsavel.android.auth.repository.CodeVerifierRepository
import com.zalsavel.android.core.data.result.Result

interface OAuthUriManager {
    fun createOAuthUriAndStoreCodeVerifier(
        key: String,
        spec: OAuthUriSpec
    ): Result<Uri, Throwable>

    fun getCodeVerifier(key: String): String
    fun deleteCodeVerifier(key: String)
    fun clear()
    fun createOAuthUri(spec: OAuthUriSpec): Result<Uri, Throwable>

    companion object {
        // Hides OAuthUriManagerImpl behind the interface by passing it the two repositories and
        // the client data provider.
        fun create(
            baseUriRepository: BaseUriRepository,
            codeVerifierRepository: CodeVerifierRepository,
            clientDataProvider: ClientDataProvider
        ): OAuthUriManager =
            OAuthUriManagerImpl(baseUriRepository, codeVerifierRepository, clientDataProvider)
    }
}
