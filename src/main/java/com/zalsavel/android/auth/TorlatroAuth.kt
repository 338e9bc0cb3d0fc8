package com.zalsavel.android.auth

import android.content.Context
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.log.AggregateLogger
import com.zalsavel.android.auth.log.LogcatLogger
import com.zalsavel.android.auth.log.Logger
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.storage.AndroidKeystoreCryptoManager
import com.zalsavel.android.auth.storage.EncryptedTokenStorage
import com.zalsavel.android.auth.storage.TokenStorage
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.httpClient
import com.torlatro.android.entities.UserConfig
import java.util.Locale

/**
 * Main entry point to the Torlatro Auth SDK.
 *
 * This interface provides getters related to client properties set in [Configuration]
 */
interface TorlatroAuth {

    companion object {

        /**
         * Volatile because the instance getter reads this field without taking the lock that init
         * holds, and it must still see the value written there.
         */
        @Volatile
        private var _instance: TorlatroAuth? = null

        /**
         * Get singleton instance of the TorlatroAuth class
         *
         * @return A singleton instance of type [TorlatroAuth]
         * @throws IllegalStateException if init method has not been called prior to this
         */
        val instance: TorlatroAuth
            get() {
                // Throws IllegalStateException when init has not run yet.
                checkNotNull(_instance) { "Not initialized yet, call init() before accessing instance" }
                // Nothing in this class ever resets the field to null once init has set it, so
                // this second read cannot fail after the check above passed.
                return _instance!!
            }

        /**
         * Initialize the TorlatroAuth class.
         *
         * @param configuration The configuration [Configuration] pass the application level information needed.
         */
        @Synchronized
        fun init(configuration: Configuration) {
            // Only the first call creates the instance. Later calls are ignored, even with a
            // different Configuration, so the first configuration stays in effect for the process.
            if (_instance == null) {
                _instance = TorlatroAuthImpl(TorlatroAuthServices(configuration))
            }
        }
    }

    /**
     * Configuration for the TorlatroAuth SDK
     *
     * @property context Application context.
     * @property appName Name of the application.
     * @property redirectUrl URL to handle UrlIntents and redirect
     * @property autoInitSync Flag used to initiate sync job automatically.
     * @property appLocale The current locale.
     * @property httpClient HttpClient instance, if not specified a default will be used
     * @property logger Logger instance
     * @property backendEnvironment BackendEnvironment instance
     * @property tokenStorage TokenStorage instance
     */
    class Configuration internal constructor(
        val context: Context,
        val appName: String,
        val redirectUrl: String,
        val autoInitSync: Boolean,
        val appLocale: Locale,
        val httpClient: HttpClient,
        val logger: Logger,
        val backendEnvironment: BackendEnvironment,
        val tokenStorage: TokenStorage,
    ) {

        /**
         * The Configuration constructor is internal, so code outside this module must go through
         * this builder.
         */
        companion object {
            fun builder(): Builder = Builder()
        }

        /**
         * Builder class for creating instances of [Configuration]
         *
         * @property context Application context.
         * @property appName Name of the application.
         * @property redirectUrl URL to handle UrlIntents and redirect
         * @property autoInitSync Flag used to initiate sync job automatically.
         * @property appLocale The current locale.
         * @property httpClient HttpClient instance, if not specified a default will be used
         */
        class Builder {

            var context: Context? = null
            var appName: String? = null
            var redirectUrl: String? = null
            /**
             * Defaults to true, so the sync job starts automatically unless this is switched off.
             */
            var autoInitSync: Boolean = true
            /**
             * Private, so it can only be set through setTokenStorage. If it is left null, build()
             * creates an encrypted keystore-backed storage instead.
             */
            private var tokenStorage: TokenStorage? = null
            /**
             * Captured when the Builder is created, not at build(), so a default-locale change in
             * between is not picked up unless setAppLocale is called.
             */
            var appLocale: Locale = Locale.getDefault()
            /**
             * The default client is built when the Builder is created, even if setHttpClient later
             * replaces it.
             */
            var httpClient: HttpClient = httpClient { }

            /**
             * The same aggregate, always starting with a LogcatLogger, is passed into
             * Configuration. addLogger appends to it instead of replacing the Logcat output.
             */
            private val logger: AggregateLogger = AggregateLogger(LogcatLogger())

            var backendEnvironment: BackendEnvironment? = null

            /**
             * Set application context.
             *
             * @param context Application context.
             */
            fun setContext(context: Context): Builder = this
                .apply {
                    this.context = context
                }

            fun setAppName(appName: String): Builder = apply {
                this.appName = appName
            }

            fun setRedirectUrl(redirectUrl: String): Builder = apply {
                this.redirectUrl = redirectUrl
            }

            fun setAutoInitSync(autoInitSync: Boolean): Builder = apply {
                this.autoInitSync = autoInitSync
            }

            fun setAppLocale(appLocale: Locale): Builder = apply {
                this.appLocale = appLocale
            }

            fun setHttpClient(httpClient: HttpClient): Builder = apply {
                this.httpClient = httpClient
            }

            /**
             * Register an additional logger
             *
             * @param logger The Logger instance
             */
            fun addLogger(logger: Logger) = apply {
                this.logger.add(logger)
            }

            fun setBackendEnvironment(backendEnvironment: BackendEnvironment): Builder = apply {
                this.backendEnvironment = backendEnvironment
            }

            fun setTokenStorage(tokenStorage: TokenStorage): Builder = apply {
                this.tokenStorage = tokenStorage
            }

            /**
             * Build the [Configuration]
             *
             * @throws IllegalArgumentException if context, environment, appName or redirectUrl was not set
             * @return An instance of [Configuration]
             */
            fun build(): Configuration {

                // These checks run in this order, so the first unset field is the one named in the
                // IllegalArgumentException. The local values give non-null types that the mutable
                // properties cannot smart-cast to.
                val context = requireNotNull(context) { "context must not be null" }
                val environment = requireNotNull(backendEnvironment) { "environment must not be null" }
                val appName = requireNotNull(appName) { "appName must not be null" }
                val redirectUrl = requireNotNull(redirectUrl) { "redirectUrl must not be null" }

                // The default token storage and its AndroidKeystoreCryptoManager are only
                // constructed when no TokenStorage was supplied.
                return Configuration(
                    context = context,
                    appName = appName,
                    redirectUrl = redirectUrl,
                    autoInitSync = autoInitSync,
                    appLocale = appLocale,
                    backendEnvironment = environment,
                    httpClient = httpClient,
                    logger = logger,
                    tokenStorage = tokenStorage ?: EncryptedTokenStorage(
                        context = requireNotNull(this.context),
                        cryptoManager = AndroidKeystoreCryptoManager()
                    )
                )
            }
        }
    }

    /**
     * Initiates sync.
     */
    fun initSync()

    /**
     * Verifies login
     *
     * @property verifySpec The verification specification
     * @property onResult The result callback
     */
    fun verify(
        verifySpec: VerifySpec,
        onResult: (Result<AuthData, Throwable>) -> Unit
    )

    /**
     * Logout operation
     *
     * @property onComplete result callback
     */
    fun logoutAsync(
        onComplete: (Result<Unit, Throwable>) -> Unit = {}
    )

    /**
     * Blocking counterpart of logoutAsync; it returns the same Result instead of delivering it to
     * a callback.
     */
    fun logout(): Result<Unit, Throwable>

    fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit)
    fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit)
    fun isLoggedIn(): Boolean

    @Deprecated(message = "The endpoint this API uses under the hood will be sunset in the near future")
    fun isNativeLogin(): Boolean

    /**
     * The default implementation always reports false; an implementation has to override it to
     * report anything else.
     */
    fun isLoggedInAs(): Boolean {
        return false
    }

    /**
     * Retrieves the current client info instance set in Configuration object
     *
     * @return An instance of [ClientInfo]
     */
    fun getClientInfo(): ClientInfo

    // ----------------------------------------------------------------------------------------
    // Access to user config
    // ----------------------------------------------------------------------------------------

    /**
     * Returns the current user configuration.
     */
    fun getUserConfig(): Result<UserConfig, Throwable>

    fun getUserConfigAsync(
        onResult: (Result<UserConfig, Throwable>) -> Unit
    )

    /**
     * Registers an [UserConfig] update listener on the global instance of [TorlatroAuth]; it gets
     * null when the user logs out.
     */
    fun registerUserConfigUpdateListener(listener: (UserConfig?) -> Unit)
    fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit)

    /**
     * Syncs the user configuration.
     *
     * @property force Optional, a boolean which defines whether or not to force a sync regardless
     *                 of how fresh user config currently is or not
     * @property onResult Optional, a callback with [Result]
     */
    fun syncUserConfig(
        force: Boolean = false,
        onResult: (Result<UserConfig, Throwable>) -> Unit = {}
    )

    // ----------------------------------------------------------------------------------------
    // Access token
    // ----------------------------------------------------------------------------------------

    fun getAccessTokenOrNull(
        scopes: Array<String>,
        exact: Boolean = false
    ): String?

    fun getAccessTokenOrNullAsync(
        scopes: Array<String>,
        exact: Boolean = false,
        onComplete: (String?) -> Unit
    )

    /**
     * Refresh the access token.
     */
    fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens, Throwable>) -> Unit)

    fun refreshAccessToken(): Result<OAuthTokens, Throwable>

    /**
     * Retrieve a one time token.
     */
    fun getOneTimeTokenAsync(onResult: (Result<String, Throwable>) -> Unit)
    fun getOneTimeToken(): Result<String, Throwable>

    fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit)

    /**
     * Retrieve the current refresh token, or null
     */
    fun getRefreshTokenOrNull(): String?
    fun getServiceUrls(service: String): Result<ServiceUrls, Throwable>
    fun getServiceUrlsAsync(
        service: String,
        onComplete: (Result<ServiceUrls, Throwable>) -> Unit
    )

    // ----------------------------------------------------------------------------------------
    // Authentication Hook methods
    // ----------------------------------------------------------------------------------------

    /**
     * Prepare the auth SDK to handle new login requests
     *
     * @property browserAuthTaskSpec The [BrowserAuthTaskSpec] args for the authentication request
     */
    fun prepare(
        browserAuthTaskSpec: BrowserAuthTaskSpec
    )

    /**
     * Logs in with the given [LoginSpec]
     */
    fun login(
        loginSpec: LoginSpec,
        onResult: (Result<AuthData, Throwable>) -> Unit
    )

    /**
     * Registers a listener for restored auth task results
     */
    fun registerRestoredAuthTaskResultListener(
        onResult: (RestoredAuthTaskResultInfo) -> Unit
    )

    /**
     * Unregisters a listener registered with [registerRestoredAuthTaskResultListener]
     */
    fun unregisterRestoredAuthTaskResultListener(
        onResult: (RestoredAuthTaskResultInfo) -> Unit
    )
}
