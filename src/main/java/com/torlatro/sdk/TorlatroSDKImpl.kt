/*
 * Wires the SDK together once and then runs it. The public configure builds the backend
 * environment and device id, and the private configure builds app info, Datadog and the encryptor.
 * It then picks one of three auth wirings from the authConfig type, and each produces a service
 * provider, network module, merchant config and auth state provider. After that it builds
 * analytics, registers modules in the store, initialises every feature and seals the global
 * context. start and stop drive the store, the location cron job and the features through
 * runningState, and a start issued before configure is deferred and replayed at the end of
 * configure.
 */
package com.torlatro.sdk

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.WorkManager
import com.google.crypto.tink.config.TinkConfig
import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.net.HttpClient
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.analytics.Herd
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.analytics.datadog.configureDatadog
import com.torlatro.sdk.analytics.datadog.createDatadogUtil
import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.commons.SecureStorage
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.auth.AuthAnalyticsReporter
import com.torlatro.sdk.core.auth.AuthModule
import com.torlatro.sdk.core.auth.AuthModuleImpl
import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.AuthenticatorTrigger
import com.torlatro.sdk.core.auth.DefaultProviderAuthenticatorTrigger
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.TokenProviderAuthenticatorTrigger
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.UserLogoutManager
import com.torlatro.sdk.core.auth.create
import com.torlatro.sdk.core.auth.createUserLogoutManager
import com.torlatro.sdk.core.auth.isForTestingPurpose
import com.torlatro.sdk.core.auth.merchant.Authentication
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.auth.merchant.MerchantConfigFactory
import com.torlatro.sdk.core.auth.merchant.UserConfigRepository
import com.torlatro.sdk.core.auth.merchant.account.AccountRepository
import com.torlatro.sdk.core.auth.merchant.account.ServiceUrlRepository
import com.torlatro.sdk.core.auth.merchant.account.createAccountRepository
import com.torlatro.sdk.core.auth.merchant.account.createServiceUrlRepository
import com.torlatro.sdk.core.auth.merchant.account.tokenvalidator.createTokenValidator
import com.torlatro.sdk.core.auth.merchant.createUserConfigRepository
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.HealthMonitor
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.ManualAppEvents
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.log
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.network.NetworkModuleImpl
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.payment.MagnesModule
import com.torlatro.sdk.core.payment.MagnesModuleImpl
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.permission.PermissionModule
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.core.user.UserModuleImpl
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.headless.HeadlessActionRegistryImpl
import com.torlatro.sdk.interceptors.OneShotBodyTransformerInterceptor
import com.torlatro.sdk.interceptors.UnhealthyUrlReporterInterceptor
import com.torlatro.sdk.interceptors.UserAgentInterceptor
import com.torlatro.sdk.interceptors.auth.AuthInterceptorFactory
import com.torlatro.sdk.interceptors.auth.AuthenticatorInterceptor
import com.torlatro.sdk.io.network.http.account.createAccountHttpWrapper
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Preferences
import com.torlatro.sdk.meta.Sessions
import com.torlatro.sdk.meta.create
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import lib.android.paypal.com.magnessdk.MagnesSDK
import lib.android.paypal.com.magnessdk.MagnesSettings
import okhttp3.OkHttpClient

/**
 * Process-wide singleton. The Loggable delegation supplies the log and debug calls used
 * throughout, tagged "SDK".
 */
internal object TorlatroSDKImpl : TorlatroSDK, Loggable by loggable("SDK") {

    /**
     * Built near the end of configure; analytics exposes it as null until then.
     */
    private lateinit var _analytics: Analytics
    /**
     * Created with the object, handed to every feature's internalInit, and sealed once all
     * features are initialised.
     */
    private val globalContext = TorlatroGlobalContext.initialize()

    /**
     * Filled from config.features during configure. mutableMapOf keeps insertion order, so
     * configure, start and stop visit features in the order they were added.
     */
    private val allFeatures = mutableMapOf<String, FeatureConf>()
    /**
     * Left uninitialised when neither authenticator case in configure matches, as in the unified
     * branch; login and logout check isInitialized before using it.
     */
    internal lateinit var authenticator: AuthenticatorTrigger
    /**
     * Receives every module during configure, and is started and stopped together with the
     * features.
     */
    internal val store = ModuleStore()
    /**
     * Stays null until configure builds it around the headless action registry.
     */
    private var _payments: PaymentsImpl? = null
    private var _readerSettings: ReaderSettingsImpl? = null

    /**
     * Set right after Datadog and the encryptor exist, before the auth wiring. From then on both
     * configure overloads return early, and isLoggedIn starts reading authState.
     */
    internal var configured = false
    private lateinit var appInfo: AppInfo
    private lateinit var locationInfoController: LocationInfoController
    /**
     * Created on the first init only, and kept for the life of the object.
     */
    private var workManager: WorkManager? = null
    /**
     * A pending delayed stop from stop(delayInMillis). start, stop and a new delayed stop all
     * cancel it.
     */
    private var stopJob: Job? = null
    /**
     * Assigned only by the connection-token branch; logout prefers it over the authenticator.
     */
    private var logoutManager: UserLogoutManager? = null
    const val versionCode = 25_200
    private var _disableBackgroundRefresh = false

    /**
     * Keeps the unified-auth dependencies that configure creates.
     */
    private var authDependencies: AuthDependencies? = null

    internal val analytics: Analytics?
        get() = if (this::_analytics.isInitialized) _analytics else null

    internal val features: Map<String, FeatureConf>
        get() = allFeatures

    internal val payments: Payments?
        get() = _payments

    internal val readerSettings: ReaderSettings?
        get() = _readerSettings

    /**
     * STOPPED at first, STARTED after a real start, and DELAYED when start is called before
     * configure.
     */
    private var runningState: SDKState = SDKState.STOPPED

    override val versionName = "2.52.0"

    /**
     * True only for a DefaultAuthProvider. Together with a non-null authModule, it decides which
     * authenticator trigger configure builds.
     */
    private var _defaultAuth: Boolean = true

    override val authState: LiveData<User.AuthState>
        get() = _authState
    /**
     * Starts as Initial. The same LiveData is handed to the merchant config built in each auth
     * branch.
     */
    private val _authState = MutableLiveData<User.AuthState>(User.AuthState.Initial)

    /**
     * Reports false before configure whatever the LiveData holds.
     */
    override val isLoggedIn: Boolean
        get() = if (!configured) false else authState.value is User.AuthState.LoggedIn

    /**
     * The real wiring step. It is reached through the synchronized public configure, which has
     * already resolved the environment and device id.
     */
    private fun configure(
        config: Configuration,
        environment: BackendEnvironment,
        deviceId: String
    ) {
        if (configured) {
            log("Warning, trying to configure SDK multiple times - ignoring.")
            return
        }

        // Must run first, because appInfo is read by Datadog, the account HTTP wrapper, the HTTP
        // clients and analytics below.
        init(config, deviceId)
        val datadogUtil = createDatadogUtil(
            config,
            appInfo
        )
        datadogUtil.init()
        val encryptor = Encryptor.create(config.context)
        configured = true

        // putAll copies the features, so a repeated key in config.features keeps the last value.
        allFeatures.putAll(config.features)

        val connectivityManager = config.context.getSystemService(ConnectivityManager::class.java)
        val mobileAuth: AuthProvider?
        val serviceProvider: ServiceProvider
        val networkModule: NetworkModule
        val merchantConfig: MerchantConfig
        val userConfigRepository: UserConfigRepository?
        val authStateProvider: AuthStateProvider
        val authModule: AuthModule?
        var accountRepository: AccountRepository? = null

        // Built before the branch. The connection-token branch also feeds accountHttpWrapper into
        // its token validator, and serviceUrlRepository backs the service provider in the
        // non-unified branches.
        val accountHttpWrapper = createAccountHttpWrapper(config.context, appInfo, datadogUtil)
        val serviceUrlRepository = createServiceUrlRepository(
            environment,
            accountHttpWrapper,
            config.isUatMode
        )

        // Every branch must assign each val declared above exactly once, or the code does not
        // compile.
        when (val type = config.authConfig) {
            is AuthConfig -> {
                when (val provider = type.getProvider()) {
                    is DefaultAuthProvider -> {
                        // A provider supplied by the caller is used as is; otherwise
                        // setupDefaultAuth initialises TorlatroAuth. The merchant config and auth
                        // state provider below read TorlatroAuth.instance in both cases.
                        mobileAuth = provider.authProvider ?: setupDefaultAuth(
                            environment,
                            type,
                            config.context
                        )
                        merchantConfig = MerchantConfig.create(
                            MerchantConfigFactory.DefaultDetailedConfig(
                                TorlatroAuth.instance,
                                _authState
                            )
                        )
                        authStateProvider = AuthStateProvider.create(TorlatroAuth.instance)
                        val authenticatorInterceptor = AuthenticatorInterceptor.create(
                            AuthInterceptorFactory.DefaultProvider(
                                mobileAuth,
                                merchantConfig
                            )
                        )
                        val httpClient =
                            httpClient(
                                appInfo,
                                authenticatorInterceptor,
                                datadogUtil,
                                true,
                                serviceUrlRepository
                            )
                        // With authModule null, the authenticator selection below falls to the
                        // mobileAuth case.
                        authModule = null
                        // The lambda asks mobileAuth for a payment-scope token each time the
                        // service provider needs one, and may yield null.
                        serviceProvider = ServiceProvider.create(serviceUrlRepository) {
                            mobileAuth.getAccessTokenOrNull(Scope.Payment, false)
                        }
                        networkModule = NetworkModuleImpl(
                            client = httpClient,
                            connectivityManager = connectivityManager,
                            serviceProvider = serviceProvider
                        )
                        _defaultAuth = true
                        userConfigRepository = null
                    }

                    else -> {
                        // Custom providers get an AuthModuleImpl that persists through encrypted
                        // SecureStorage.
                        val secureStorage =
                            SecureStorage.create(context = config.context, encryptor = encryptor)
                        mobileAuth = null
                        authModule = AuthModuleImpl(
                            context = config.context,
                            clientId = environment.clientId,
                            provider = provider,
                            scopeProvider = type.scopeProvider,
                            storage = secureStorage
                        )
                        val authenticatorInterceptor = AuthenticatorInterceptor.create(
                            AuthInterceptorFactory.CustomProvider(
                                authTokenProvider = null,
                                authModule = authModule
                            )
                        )
                        serviceProvider = ServiceProvider.create(serviceUrlRepository) {
                            authModule?.getAccessToken(Scope.Payment, false)?.accessToken
                        }
                        val httpClient =
                            httpClient(
                                appInfo,
                                authenticatorInterceptor,
                                datadogUtil,
                                true,
                                serviceUrlRepository
                            )
                        networkModule = NetworkModuleImpl(
                            client = httpClient,
                            connectivityManager = connectivityManager,
                            serviceProvider = serviceProvider
                        )
                        // Built after the network module because the legacy merchant config takes
                        // it as input.
                        merchantConfig = createLegacyMerchantConfig(
                            authModule = authModule,
                            networkModule = networkModule,
                            serviceProvider = serviceProvider,
                            appInfo = appInfo,
                            authState = _authState,
                            secureStorage = secureStorage,
                            datadogUtil = datadogUtil
                        )
                        authStateProvider = authModule
                        // False here and authModule non-null, so the selection below builds a
                        // TokenProviderAuthenticatorTrigger.
                        _defaultAuth = false
                        userConfigRepository = null

                    }
                }
            }
            is AuthConfigConnectionToken -> {
                mobileAuth = null
                val secureStorage =
                    SecureStorage.create(context = config.context, encryptor = encryptor)
                authModule = AuthModuleImpl(
                    context = config.context,
                    clientId = environment.clientId,
                    provider = type.getProvider(),
                    scopeProvider = type.scopeProvider,
                    storage = secureStorage
                )
                // Throws NullPointerException when the connection-token config carries no token
                // provider.
                val tokenProvider = type.tokenProvider!!
                accountRepository = createAccountRepository(
                    tokenProvider.asSuspending(),
                    createTokenValidator(serviceUrlRepository, accountHttpWrapper),
                    serviceUrlRepository,
                    environment,
                    secureStorage
                )
                // Copied into a val because accountRepository is a var: a captured var cannot be
                // smart-cast to non-null inside the lambda and the factory call.
                val accountAccessTokenProvider = accountRepository
                serviceProvider = ServiceProvider.create(serviceUrlRepository) {
                    accountAccessTokenProvider.fetchToken()
                }
                val authenticatorInterceptor = AuthenticatorInterceptor.create(
                    AuthInterceptorFactory.CustomProvider(
                        authTokenProvider = accountAccessTokenProvider,
                        authModule = authModule
                    )
                )
                val httpClient =
                    httpClient(
                        appInfo,
                        authenticatorInterceptor,
                        datadogUtil,
                        true,
                        serviceUrlRepository
                    )
                networkModule = NetworkModuleImpl(
                    client = httpClient,
                    connectivityManager = connectivityManager,
                    serviceProvider = serviceProvider
                )

                // Needs the network module and account repository, so it follows both.
                userConfigRepository = createUserConfigRepository(
                    context = config.context,
                    networkModule = networkModule,
                    appInfo = appInfo,
                    accountRepository = accountRepository
                )

                // Gets a fresh authentication flow that starts at LoggedOut.
                merchantConfig = createConnectedMerchantConfig(
                    context = config.context,
                    networkModule = networkModule,
                    appInfo = appInfo,
                    authState = _authState,
                    userConfigRepository = userConfigRepository,
                    datadogUtil = datadogUtil,
                    authenticationState = MutableStateFlow(Authentication.LoggedOut())
                )
                // Logout in this mode goes through this manager rather than the authenticator.
                logoutManager = createUserLogoutManager(accountRepository, userConfigRepository)
                authStateProvider = authModule
                _defaultAuth = false
                // Only this branch sets background refresh off.
                _disableBackgroundRefresh = true
            }
            is UnifiedAuthConfig -> {
                val authConfig = type.configuration
                // A null result from createDependencies aborts configure with
                // IllegalStateException after configured is already true.
                val dependencies = authConfig.createDependencies(
                    config.context,
                    appInfo,
                    debuggable = false
                ) { builder ->
                    builder.configureDatadog(datadogUtil)
                }?.also {
                    authDependencies = it
                } ?: throw IllegalStateException("Unified auth gave no dependencies")
                mobileAuth = null
                // The auth state reported to features here is fixed at LOGGED_IN.
                val auth = object : AuthStateProvider {
                    override val authState: State<AuthState?> =
                        MutableState.create(AuthState.LOGGED_IN)
                }
                // This branch uses the dependencies' OkHttpClient, so none of the interceptors
                // from httpClient() are added.
                serviceProvider = dependencies.serviceProvider
                userConfigRepository = null
                networkModule = NetworkModuleImpl(
                    client = dependencies.okHttpClient,
                    connectivityManager = connectivityManager,
                    serviceProvider = serviceProvider
                )

                merchantConfig = createConnectedMerchantConfig(
                    context = config.context,
                    networkModule = networkModule,
                    appInfo = appInfo,
                    authState = _authState,
                    userConfigRepository = dependencies.userConfigRepository,
                    datadogUtil = datadogUtil,
                    authenticationState = dependencies.authenticationState
                )
                // The unified branch leaves both authModule and mobileAuth null, so neither case
                // of the authenticator selection below matches and authenticator stays
                // uninitialized: the unified auth signs in and out itself, and login() and
                // logout() check isInitialized first.
                authModule = null
                authStateProvider = auth

            }
        }

        // Built from whichever merchant config the branch produced.
        val userModule = UserModuleImpl(merchantConfig = merchantConfig, config.external)

        // Magnes is set up on its shared instance before the module wrapping it is created.
        val magnesSettings = MagnesSettings.Builder(config.context).build()
        MagnesSDK.getInstance().setUp(magnesSettings)
        val magnesModuleImpl = MagnesModuleImpl(MagnesSDK.getInstance(), config.context)

        // Events are sent automatically in debug builds or in environments flagged for testing.
        val builder = Analytics.Builder(
            context = config.context,
            autosend = config.debug || config.environment.isForTestingPurpose()
        )
            .adapter(Herd.Adapter.create(userModule, appInfo))
            .adapter(Gdp.Adapter.create(userModule, appInfo))
        config.external?.getBoolean("Instant dispatch GDP events", false)?.let {
            if (it) {
                builder.interval(0, TimeUnit.HOURS)
            } else {
                builder.interval(1, TimeUnit.HOURS)
            }
        } ?: builder.interval(1, TimeUnit.HOURS)
        if (config.logging.allowWhileRoaming) {
            builder.allowRoaming()
        }
        _analytics = builder.build()

        locationInfoController = LocationInfoController(config.context)

        // This HealthMonitor, named herd, is what ManualAppEvents reports through.
        val herd = HealthMonitor.create(
            config.context,
            networkModule,
            appInfo,
            autoSend = config.debug || config.environment.isForTestingPurpose()
        )

        // Started here during configure, not in start().
        ManualAppEvents.create(
            config.context,
            merchantConfig.userConfigState,
            herd
        ).start()

        val authAnalyticsReporter = AuthAnalyticsReporter.create(_analytics)

        // Default provider: authModule null and mobileAuth set, so the second case applies. Custom
        // provider and connection token: _defaultAuth false with authModule set, so the first case
        // applies. Unified: neither applies.
        when {
            !_defaultAuth && authModule != null -> {
                authenticator = TokenProviderAuthenticatorTrigger(
                    authModule,
                    authAnalyticsReporter
                )
                // AuthModule enters the store only in this case. Refreshers are started only when
                // the module is an AuthModuleImpl.
                store.add(AuthModule.TYPE, authModule)
                (authModule as? AuthModuleImpl)?.initialRefreshers(networkModule.client, serviceProvider)
            }
            mobileAuth != null -> authenticator = DefaultProviderAuthenticatorTrigger(
                mobileAuth,
                EventsLoop.background,
                authAnalyticsReporter
            )
        }

        // Only the connection-token branch sets accountRepository. It gets the analytics reporter
        // before start, and it starts at configure time.
        accountRepository?.apply {
            setAnalyticsReporter(authAnalyticsReporter)
            this.start()
        }
        store.add(UserModule.TYPE, userModule)
        store.add(NetworkModule.TYPE, networkModule)
        store.add(MerchantConfig.TYPE, merchantConfig)
        store.add(Encryptor.TYPE, encryptor)
        // authModule, mobileAuth and userConfigRepository may each be null depending on the branch
        // taken.
        val permissionModule = PermissionModule(
            config.context, authModule, mobileAuth, userModule, networkModule, userConfigRepository
        )
        store.add(Permission.TYPE, permissionModule)
        store.add(MagnesModule.TYPE, magnesModuleImpl)
        store.add(DatadogUtil.TYPE, datadogUtil)

        // Shared by reader settings and payments; each feature registers its headless plugins into
        // it in the loop below.
        val headlessActionRegistry = HeadlessActionRegistryImpl(permissionModule, datadogUtil)

        _readerSettings = ReaderSettingsImpl(headlessActionRegistry)
        _payments = PaymentsImpl(headlessActionRegistry)

        log("Initiating features")

        // Each feature first gets the populated store, then the shared auth, network, analytics
        // and context objects.
        for ((_, feature) in allFeatures) {
            feature.setup(store)
            feature.internalInit(
                appContext = config.context,
                accessTokenProvider = serviceProvider,
                merchantConfiguration = merchantConfig,
                authStateProvider = authStateProvider,
                locationInfoState = locationInfoController,
                analytics = _analytics,
                appInfo = appInfo,
                debugEnabled = config.debug,
                external = config.external,
                globalContext = globalContext,
                uatMode = config.isUatMode,
                environment = config.environment
            )
            feature.getProvidedHeadlessPlugins().forEach(headlessActionRegistry::register)
        }

        TorlatroSDkReporter.create(_analytics).reportConfiguredFeatures(config)

        // Sealed only after every feature's internalInit has run.
        globalContext.seal()

        // Replays a start that arrived before configure; start now sees configured true and runs
        // fully.
        if (runningState == SDKState.DELAYED) start() // if start command was given before configure
    }

    /**
     * Simplified merchant config used by the connection-token and unified branches; the caller
     * supplies the authentication state flow.
     */
    private fun createConnectedMerchantConfig(
        context: Context,
        networkModule: NetworkModule,
        appInfo: AppInfo,
        authState: MutableLiveData<User.AuthState>,
        userConfigRepository: UserConfigRepository,
        datadogUtil: DatadogUtil,
        authenticationState: StateFlow<Authentication>
    ): MerchantConfig {
        return MerchantConfig.create(
            MerchantConfigFactory.ProviderSimplifiedConfig(
                context = context,
                networkModule = networkModule,
                appInfo = appInfo,
                publicApi = authState,
                userConfigRepository = userConfigRepository,
                datadogUtil = datadogUtil,
                authenticationState = authenticationState
            )
        )
    }

    /**
     * Detailed merchant config for custom auth providers, backed by the AuthModule and encrypted
     * storage.
     */
    private fun createLegacyMerchantConfig(
        authModule: AuthModule,
        networkModule: NetworkModule,
        serviceProvider: ServiceProvider,
        appInfo: AppInfo,
        authState: MutableLiveData<User.AuthState>,
        secureStorage: SecureStorage,
        datadogUtil: DatadogUtil
    ): MerchantConfig {
        return MerchantConfig.create(
            MerchantConfigFactory.ProviderDetailedConfig(
                authModule = authModule,
                networkModule = networkModule,
                service = serviceProvider,
                appInfo = appInfo,
                publicApi = authState,
                storage = secureStorage,
                datadogUtil = datadogUtil
            )
        )
    }

    /**
     * The interceptor is also the OkHttp Authenticator, so it is consulted on 401 responses.
     * Application interceptors run in the order added: body transformer, Datadog, unhealthy-URL
     * reporter, auth, user agent, logging. Each call here passes true, so the body transformer is
     * always present.
     */
    private fun httpClient(
        appInfo: AppInfo,
        authenticatorInterceptor: AuthenticatorInterceptor,
        datadogUtil: DatadogUtil,
        enableOneShotBodyTransformer: Boolean,
        serviceUrlRepository: ServiceUrlRepository
    ): OkHttpClient = OkHttpClient.Builder()
        .authenticator(authenticatorInterceptor)
        .let {
            if (enableOneShotBodyTransformer) {
                it.addInterceptor(OneShotBodyTransformerInterceptor())
            } else {
                it
            }
        }
        .let {
            it.configureDatadog(datadogUtil)
        }
        .addInterceptor(UnhealthyUrlReporterInterceptor(serviceUrlRepository))
        .addInterceptor(authenticatorInterceptor)
        .addInterceptor(UserAgentInterceptor(appInfo))
        .addInterceptor(
            createLoggingInterceptor()
        )
        .build()

    /**
     * Sets up dev mode and app info. WorkManager is created only if none exists yet.
     */
    private fun init(config: Configuration, deviceId: String) {
        DevMode.create(config.isDevMode)
        appInfo = AppInfo.create(config.context, deviceId).also {
            log("AppInfo is initialized")
        }

        if (workManager == null) {
            workManager = WorkManager.getInstance(config.context).also {
                log("work manager initialized")
            }
        }
    }

    private fun setupDefaultAuth(
        env: BackendEnvironment,
        config: AuthConfig,
        context: Context
    ): AuthProvider {
        // A null redirectUrl throws IllegalArgumentException before TorlatroAuth is initialised.
        val configuration = TorlatroAuth.Configuration.builder()
            .setContext(context.applicationContext)
            .setAppName("payments-sdk")
            .setBackendEnvironment(env)
            .setRedirectUrl(
                config.redirectUrl ?: throw IllegalArgumentException("RedirectUrl must be set")
            )
            .setHttpClient(HttpClient.builder().build())
            .build()
        // Must run before the AuthProvider is created, because it reads TorlatroAuth.instance.
        TorlatroAuth.init(
            configuration
        )
        return AuthProvider.create(
            auth = TorlatroAuth.instance,
            scopeProvider = config.scopeProvider
        )
    }

    /**
     * The controller is assigned partway through configure, so these guards keep start and stop
     * from touching it before then.
     */
    private fun startCronJobs() {
        if (this::locationInfoController.isInitialized) locationInfoController.start()
    }

    private fun stopCronJobs() {
        if (this::locationInfoController.isInitialized) locationInfoController.stop()
    }

    /**
     * Synchronized, so concurrent configure calls cannot both pass the configured check. Tink is
     * registered before the encryptor is created.
     */
    @Synchronized
    internal fun configure(config: Configuration) {
        if (configured) {
            log("Warning, trying to configure SDK multiple times - ignoring.")
            return
        }
        TinkConfig.register()

        // An explicit backendEnvironment wins. Otherwise AuthConfig must carry a clientId or
        // IllegalArgumentException is thrown, and the other configs pass an empty client id.
        val backendEnvironment = config.backendEnvironment ?: makeEnvironment(
            config.environment,
            config.isUatMode,
            when (val type = config.authConfig) {
                is AuthConfig -> type.clientId ?: throw IllegalArgumentException(
                    "ClientId must be set"
                )
                is AuthConfigConnectionToken -> ""
                is UnifiedAuthConfig -> ""
            }
        )

        // Without a supplied deviceId, the session id read through Preferences is used instead.
        configure(
            config,
            backendEnvironment,
            config.deviceId ?: Sessions(Preferences(config.context, "zalsavel-presistance")).sessionId
        )
    }

    /**
     * Does nothing before an authenticator exists; the login result is only logged.
     */
    override fun login(activity: Activity, toolbarColor: Int?) {
        if (!this::authenticator.isInitialized) return
        authenticator.login(activity, toolbarColor) { result ->
            debug("Login result is -> $result")
        }
    }

    override fun login(activity: Activity, toolbarColor: Int?, enforcedUserAccount: String) {
        if (!this::authenticator.isInitialized) return
        authenticator.login(activity, toolbarColor, enforcedUserAccount) { result ->
            debug("Login result is -> $result")
        }
    }

    override fun login(token: String) {
        if (!this::authenticator.isInitialized) return
        authenticator.login(token) { result ->
            debug("Login result is -> $result")
        }
    }

    /**
     * With a logout manager, onResult always receives success(true). Without one or an
     * authenticator, onResult is never called.
     */
    override fun logout(onResult: ((Result<Boolean>) -> Unit)?) {
        logoutManager?.logoutAsync {
            onResult?.invoke(Result.success(true))
        } ?: kotlin.run {
            if (this::authenticator.isInitialized) {
                authenticator.logout(onResult = onResult)
            }
        }
    }

    /**
     * A pending delayed stop is cancelled before the state check, so calling start during the
     * delay keeps a started SDK running.
     */
    override fun start() {
        stopJob?.cancel()
        stopJob = null
        if (runningState == SDKState.STARTED) return
        // Not configured yet: remember the request, and configure calls start again at its end.
        if (!configured) runningState = SDKState.DELAYED
        else {
            log("Starting SDK")
            debug("Starting Modules")
            store.start()
            debug("Starting Cron Jobs")
            startCronJobs()
            debug("Starting Features")
            for ((_, feature) in allFeatures) feature.start()
            runningState = SDKState.STARTED
        }
    }

    /**
     * Features stop before the store, the reverse of start's order.
     */
    override fun stop() {
        if (runningState == SDKState.STOPPED) return
        log("Stopping SDK")
        stopJob?.cancel()
        stopJob = null
        debug("Stopping features")
        for ((_, feature) in allFeatures) feature.stop()
        debug("Stopping Modules")
        store.stop()
        debug("Stopping Cron Jobs")
        stopCronJobs()
        debug("Stopping UIStateManager")
        runningState = SDKState.STOPPED
    }

    /**
     * Replaces any earlier scheduled stop. After the delay, stop runs on the main dispatcher
     * unless start cancels it first.
     */
    internal fun stop(delayInMillis: Long) {
        stopJob?.cancel()
        stopJob = TorlatroScope.sdk.launch(Dispatchers.Main) {
            delay(delayInMillis)
            stop()
        }
    }
}
