package com.zalsavel.android.auth

import android.net.Uri
import android.util.Base64
import com.zalsavel.android.auth.repository.BaseUriRepository
import com.zalsavel.android.auth.repository.CodeVerifierRepository
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success

/**
 * Builds the sign-in service's authorize address (LOGIN_WEB/authorize) for an authorization code
 * with PKCE (S256); the key goes out as the state and comes back with the redirect.
 */
internal class OAuthUriManagerImpl(
    private val baseUriRepository: BaseUriRepository,
    private val codeVerifierRepository: CodeVerifierRepository,
    private val clientDataProvider: ClientDataProvider
) : OAuthUriManager {

    override fun createOAuthUriAndStoreCodeVerifier(key: String, spec: OAuthUriSpec): Result<Uri, Throwable> =
        when (val uri = createOAuthUri(spec)) {
            is Failure -> uri
            is Success -> {
                val verifier = generateCodeVerifier()
                codeVerifierRepository.put(key, verifier)
                Success(
                    uri.value.buildUpon()
                        .appendQueryParameter("code_challenge", generateCodeChallenge(verifier))
                        .appendQueryParameter("code_challenge_method", "S256")
                        .appendQueryParameter("state", key)
                        .build()
                )
            }
        }

    override fun getCodeVerifier(key: String): String =
        checkNotNull(codeVerifierRepository.get(key)) { "No sign-in is waiting for $key" }

    override fun deleteCodeVerifier(key: String) = codeVerifierRepository.delete(key)

    override fun clear() = codeVerifierRepository.clear()

    override fun createOAuthUri(spec: OAuthUriSpec): Result<Uri, Throwable> =
        when (val base = baseUriRepository.getBaseUri("LOGIN_WEB")) {
            is Failure -> base
            is Success -> Success(
                base.value.buildUpon()
                    .appendPath("authorize")
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", clientDataProvider.clientInfo.clientId)
                    .appendQueryParameter("redirect_uri", clientDataProvider.clientInfo.redirectUrl)
                    .appendQueryParameter("scope", spec.scopes.joinToString(" "))
                    .appendQueryParameter("prompt", spec.type.prompt)
                    .appendQueryParameter("ui_locales", clientDataProvider.locale.toLanguageTag())
                    .apply { spec.loginHint?.let { appendQueryParameter("login_hint", it) } }
                    .build()
            )
        }
}

/**
 * Base64url without padding, as PKCE writes verifiers and challenges.
 */
internal fun ByteArray.toBase64(): String =
    Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
