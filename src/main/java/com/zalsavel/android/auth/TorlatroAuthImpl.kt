package com.zalsavel.android.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.user.shadow.UserConfigMapper
import com.torlatro.sdk.core.user.shadow.UserConfigShadow
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.get
import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.request
import java.net.URLEncoder
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Signs the user in with an authorization code and PKCE: the authorize page opens in the browser,
 * the redirect comes back through [AuthRedirectActivity] to [onRedirect], and the code is exchanged
 * at OAUTH2_SERVICE/token. The tokens are kept in the configured storage and refreshed there; the
 * user config comes from API/userconfig. Network work and its callbacks run on the services'
 * executor; the blocking calls run on the caller's thread.
 */
internal class TorlatroAuthImpl(private val services: TorlatroAuthServices) : TorlatroAuth {

    private val tokenStorage = services.tokenStorage
    private val clientId = services.clientDataProvider.clientInfo.clientId
    private val json = Json { ignoreUnknownKeys = true }

    private val authStateListeners = CopyOnWriteArraySet<(AuthState) -> Unit>()
    private val userConfigListeners = CopyOnWriteArraySet<(UserConfig?) -> Unit>()
    private val restoredListeners = CopyOnWriteArraySet<(RestoredAuthTaskResultInfo) -> Unit>()
    private val pendingLogins = ConcurrentHashMap<String, (Result<AuthData, Throwable>) -> Unit>()

    @Volatile
    private var browserTask: BrowserAuthTaskSpec? = null

    @Volatile
    private var state = AuthState.INITIALIZING

    @Volatile
    private var userConfig: UserConfig? = null
    private var userConfigSyncedAt = 0L

    init {
        if (services.configuration.autoInitSync) initSync()
    }

    override fun initSync() {
        if (isLoggedIn()) syncUserConfig()
    }

    override fun prepare(browserAuthTaskSpec: BrowserAuthTaskSpec) {
        browserTask = browserAuthTaskSpec
    }

    override fun login(loginSpec: LoginSpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        val token = loginSpec.token
        if (token == null) {
            openBrowser(OAuthUriSpec(OAuthUriType.LOGIN, loginSpec.scopes, loginSpec.enforcedUserAccount), onResult)
            return
        }
        setState(AuthState.LOGGING_IN)
        services.executor.execute {
            onResult(finishLogin(tokenGrant("grant_type" to "refresh_token", "refresh_token" to token), native = true))
        }
    }

    override fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData, Throwable>) -> Unit) =
        openBrowser(OAuthUriSpec(OAuthUriType.VERIFY, verifySpec.scopes), onResult)

    private fun openBrowser(spec: OAuthUriSpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        val task = browserTask.also { browserTask = null }
            ?: return onResult(Failure(IllegalStateException("prepare() must come before a browser sign-in")))
        val key = UUID.randomUUID().toString()
        when (val uri = services.oAuthUriManager.createOAuthUriAndStoreCodeVerifier(key, spec)) {
            is Failure -> onResult(uri)
            is Success -> {
                pendingLogins[key] = onResult
                if (spec.type == OAuthUriType.LOGIN) setState(AuthState.LOGGING_IN)
                // Custom Tab extras: a browser that has Custom Tabs opens the page in one.
                val intent = Intent(Intent.ACTION_VIEW, uri.value)
                    .putExtras(Bundle().apply { putBinder(EXTRA_CUSTOM_TABS_SESSION, null) })
                task.toolbarColor?.let { intent.putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, it) }
                task.activity.startActivity(intent)
            }
        }
    }

    /**
     * The sign-in service's redirect: the code it carries is exchanged with the verifier kept for
     * its state. A redirect whose caller is gone (the process was restarted) goes to the restored
     * task listeners.
     */
    fun onRedirect(uri: Uri) {
        val key = uri.getQueryParameter("state").orEmpty()
        val onResult = pendingLogins.remove(key)
        services.executor.execute {
            val tokens = attempt {
                val verifier = services.oAuthUriManager.getCodeVerifier(key)
                val code = checkNotNull(uri.getQueryParameter("code")) { "Sign-in refused: ${uri.getQueryParameter("error")}" }
                tokenGrant(
                    "grant_type" to "authorization_code",
                    "code" to code,
                    "code_verifier" to verifier,
                    "redirect_uri" to services.clientDataProvider.clientInfo.redirectUrl
                ).get()
            }
            services.oAuthUriManager.deleteCodeVerifier(key)
            val result = finishLogin(tokens, native = false)
            onResult?.invoke(result) ?: restoredListeners.forEach { it(RestoredAuthTaskResultInfo(result)) }
        }
    }

    private fun finishLogin(tokens: Result<OAuthTokens, Throwable>, native: Boolean): Result<AuthData, Throwable> {
        val result = when (tokens) {
            is Failure -> tokens
            is Success -> {
                tokenStorage.save(tokens.value)
                services.baseUriRepository.clear()
                services.preferences.edit().putBoolean(KEY_NATIVE_LOGIN, native).apply()
                when (val config = fetchUserConfig(force = true)) {
                    is Success -> Success(AuthData(tokens.value, config.value))
                    is Failure -> config.also { tokenStorage.clear() }
                }
            }
        }
        if (result is Failure) {
            services.logger.error("Sign-in failed", result.error)
            setState(if (isLoggedIn()) AuthState.LOGGED_IN else AuthState.LOGGED_OUT)
        }
        return result
    }

    override fun logout(): Result<Unit, Throwable> {
        setState(AuthState.LOGGING_OUT)
        tokenStorage.load()?.refreshToken?.let { token ->
            attempt { call(HttpMethod.POST, "OAUTH2_SERVICE", "token/revoke", form("token" to token, "client_id" to clientId)) }
        }
        signOutLocally()
        return Success(Unit)
    }

    override fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit) =
        services.executor.execute { onComplete(logout()) }

    private fun signOutLocally() {
        tokenStorage.clear()
        services.oAuthUriManager.clear()
        services.baseUriRepository.clear()
        userConfig = null
        userConfigListeners.forEach { it(null) }
        setState(AuthState.LOGGED_OUT)
    }

    override fun isLoggedIn(): Boolean = tokenStorage.load() != null

    @Deprecated(message = "The endpoint this API uses under the hood will be sunset in the near future")
    override fun isNativeLogin(): Boolean = services.preferences.getBoolean(KEY_NATIVE_LOGIN, false)

    override fun getClientInfo(): ClientInfo = services.clientDataProvider.clientInfo

    override fun getUserConfig(): Result<UserConfig, Throwable> = fetchUserConfig(force = false)

    override fun getUserConfigAsync(onResult: (Result<UserConfig, Throwable>) -> Unit) =
        services.executor.execute { onResult(getUserConfig()) }

    override fun syncUserConfig(force: Boolean, onResult: (Result<UserConfig, Throwable>) -> Unit) =
        services.executor.execute { onResult(fetchUserConfig(force)) }

    /**
     * The kept user config while it is younger than an hour (unless [force]), else a fresh one,
     * which the user config listeners get and which marks the user as logged in.
     */
    private fun fetchUserConfig(force: Boolean): Result<UserConfig, Throwable> {
        userConfig?.takeIf { !force && System.currentTimeMillis() - userConfigSyncedAt < USER_CONFIG_MAX_AGE_MS }
            ?.let { return Success(it) }
        val result = attempt { decodeUserConfig(authorized { token -> call(HttpMethod.GET, "API", "userconfig", token = token) }) }
        if (result is Success) {
            userConfig = result.value
            userConfigSyncedAt = System.currentTimeMillis()
            userConfigListeners.forEach { it(result.value) }
            setState(AuthState.LOGGED_IN)
        }
        return result
    }

    private fun decodeUserConfig(body: String): UserConfig =
        UserConfigMapper().map(json.decodeFromString(UserConfigShadow.serializer(), body))

    override fun getAccessTokenOrNull(scopes: Array<String>, exact: Boolean): String? {
        val tokens = validTokens() ?: return null
        val granted = tokens.scopes.toSet()
        // A grant that names no scopes holds the client's default scope.
        val covers = if (exact) granted == scopes.toSet() else granted.isEmpty() || granted.containsAll(scopes.asList())
        return tokens.accessToken.takeIf { covers }
    }

    override fun getAccessTokenOrNullAsync(scopes: Array<String>, exact: Boolean, onComplete: (String?) -> Unit) =
        services.executor.execute { onComplete(getAccessTokenOrNull(scopes, exact)) }

    /**
     * The kept tokens, refreshed first when the access token expires within a minute.
     */
    private fun validTokens(): OAuthTokens? {
        val tokens = tokenStorage.load() ?: return null
        if (tokens.expirationDate.time - System.currentTimeMillis() > EXPIRY_MARGIN_MS) return tokens
        return (refreshAccessToken() as? Success)?.value
    }

    /**
     * A refresh token the sign-in service refuses ends the session here too.
     */
    @Synchronized
    override fun refreshAccessToken(): Result<OAuthTokens, Throwable> {
        val refreshToken = tokenStorage.load()?.refreshToken
            ?: return Failure(IllegalStateException("Not logged in"))
        // A refresh answer that names no new refresh token leaves the current one in use.
        val result: Result<OAuthTokens, Throwable> = when (val granted = tokenGrant("grant_type" to "refresh_token", "refresh_token" to refreshToken)) {
            is Success -> Success(granted.value.copy(refreshToken = granted.value.refreshToken ?: refreshToken))
            is Failure -> granted
        }
        when {
            result is Success -> tokenStorage.save(result.value)
            (result as Failure).error is RefusedException -> signOutLocally()
        }
        return result
    }

    override fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens, Throwable>) -> Unit) =
        services.executor.execute { onComplete(refreshAccessToken()) }

    override fun getOneTimeToken(): Result<String, Throwable> = attempt {
        val body = authorized { token -> call(HttpMethod.POST, "OAUTH2_SERVICE", "token/onetime", token = token) }
        json.parseToJsonElement(body).jsonObject.string("token")!!
    }

    override fun getOneTimeTokenAsync(onResult: (Result<String, Throwable>) -> Unit) =
        services.executor.execute { onResult(getOneTimeToken()) }

    override fun getRefreshTokenOrNull(): String? = tokenStorage.load()?.refreshToken

    override fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit) =
        services.executor.execute { onComplete(getRefreshTokenOrNull()) }

    override fun getServiceUrls(service: String): Result<ServiceUrls, Throwable> =
        services.baseUriRepository.getServiceUrls(service)

    override fun getServiceUrlsAsync(service: String, onComplete: (Result<ServiceUrls, Throwable>) -> Unit) =
        services.executor.execute { onComplete(getServiceUrls(service)) }

    override fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        authStateListeners.add(listener)
    }

    override fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        authStateListeners.remove(listener)
    }

    override fun registerUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        userConfigListeners.add(listener)
    }

    override fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        userConfigListeners.remove(listener)
    }

    override fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) {
        restoredListeners.add(onResult)
    }

    override fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) {
        restoredListeners.remove(onResult)
    }

    private fun setState(newState: AuthState) {
        if (state == newState) return
        state = newState
        authStateListeners.forEach { it(newState) }
    }

    /**
     * Asks at OAUTH2_SERVICE/token; a 4xx answer is a [RefusedException].
     */
    private fun tokenGrant(vararg fields: Pair<String, String>): Result<OAuthTokens, Throwable> = attempt {
        val response = services.httpClient.executeRequest(request(HttpMethod.POST, "OAUTH2_SERVICE", "token", form(*fields, "client_id" to clientId)))
        if (response.code in 400..499) throw RefusedException("Token request refused (${response.code}): ${response.errorBody}")
        val tokens = json.parseToJsonElement(successBody(response)).jsonObject
        OAuthTokens(
            accessToken = tokens.string("access_token"),
            refreshToken = tokens.string("refresh_token"),
            expirationDate = Date(System.currentTimeMillis() + tokens.string("expires_in")!!.toLong() * 1000),
            scopes = tokens.string("scope")?.split(' ')?.filter { it.isNotEmpty() }.orEmpty()
        )
    }

    /**
     * Runs [block] with a valid access token, once more with a refreshed one if it was refused.
     */
    private fun authorized(block: (String) -> Response<String>): String {
        val token = checkNotNull(validTokens()?.accessToken) { "Not logged in" }
        val response = block(token).takeIf { it.code != 401 }
            ?: block(checkNotNull(refreshAccessToken().get().accessToken))
        return successBody(response)
    }

    private fun call(method: HttpMethod, service: String, path: String, body: RequestBody? = null, token: String? = null) =
        services.httpClient.executeRequest(request(method, service, path, body, token))

    private fun request(method: HttpMethod, service: String, path: String, body: RequestBody? = null, token: String? = null) = request {
        setUrl(HttpUrl.parse(getServiceUrls(service).get().current.url.trimEnd('/') + "/" + path))
        setMethod(method)
        token?.let { header("Authorization", "Bearer $it") }
        body?.let { setBody(it) }
    }

    private fun successBody(response: Response<String>): String =
        response.body.takeIf { response.isSuccessful } ?: throw IllegalStateException("${response.request.url} answered ${response.code}: ${response.errorBody}")

    private fun form(vararg fields: Pair<String, String>) = object : RequestBody {
        private val bytes = fields.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()
        override val contentType = ContentType("application/x-www-form-urlencoded")
        override val contentLength get() = bytes.size.toLong()
        override val inputStream get() = bytes.inputStream()
    }

    private fun JsonObject.string(key: String): String? = get(key)?.jsonPrimitive?.content

    private fun <T> attempt(block: () -> T): Result<T, Throwable> =
        try {
            Success(block())
        } catch (e: Exception) {
            Failure(e)
        }

    private class RefusedException(message: String) : Exception(message)

    private companion object {
        const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"
        const val EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"
        const val KEY_NATIVE_LOGIN = "native_login"
        const val USER_CONFIG_MAX_AGE_MS = 60 * 60 * 1000L
        const val EXPIRY_MARGIN_MS = 60 * 1000L
    }
}
