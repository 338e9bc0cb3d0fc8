/*
 * Keeps the signed-in user's payment configuration as a state machine. Connectivity changes and
 * profile updates arrive as actions, and each action is reduced on the events loop by a reduce
 * overload chosen for the current state. mutate reacts to each transition. Entering Loading or
 * LoadingOffline starts a load from the file cache, from the user's reader settings, or from the
 * backend; ResponseCallback turns a backend reply into a PaymentConfiguration and posts it back as
 * ConfigData. Reaching HasConfiguration writes the cache, and tipping edits made inside
 * HasConfiguration are stored in TippingSettingsStorage and reported.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.user.userconfig.ReadersConfigurations
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.gratuityMaxPercentage
import com.torlatro.sdk.core.user.userconfig.principalId
import com.torlatro.sdk.core.user.userconfig.userInfoHash
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.Action
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.State
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.toPaymentMethodConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Currency
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Wires connectivity and the user profile into the state machine at construction. isUatMode picks
 * which endpoint and request shape a network load uses, and cacheFile holds the one cached
 * configuration.
 */
internal class PaymentConfigurationManagerImpl(
    private val appInfo: AppInfo,
    private val platform: Platform,
    internal val cacheFile: File,
    private val networkModule: NetworkModule,
    profile: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val storage: TippingSettingsStorage,
    private val parser: PaymentConfigurationResponseParser,
    private val loop: EventsLoop = EventsLoop.background,
    private val reporter: PaymentConfigurationAnalyticsReporter,
    private val debugger: PaymentConfigurationDebugger,
    private val offlinePaymentManager: SharedOfflinePaymentManager,
    private val offlineConfigurationStorage: OfflineConfigurationStorage,
    private val paymentConfigurationManagerDeserializer: PaymentConfigurationManagerDeserializer,
    private val isUatMode: Boolean,
) : PaymentConfigurationManager {

    /**
     * Coroutine scope on the same events loop that handles actions, so connectivity emissions are
     * collected on that loop.
     */
    private var scope = TorlatroScope.scope(
        name = "PaymentConfigurationManager",
        dispatcher = loop.asDispatcher()
    )

    /**
     * Starts in Offline. mutate is handed to the state as its transition hook, which takes the old
     * and new state. That hook is where loading, caching, retry scheduling and storage writes
     * happen.
     */
    override val state = MutableState.create<State>(State.Offline, ::mutate)

    /**
     * Turns profile emissions into actions. A null profile is a logout; anything else becomes
     * UserUpdate even if nothing changed, and the reducers decide whether it matters.
     */
    private val profileObserver = object : StateObserver<UserConfig?> {
        override fun onNext(userConfig: UserConfig?) {
            if (userConfig == null) {
                action(Action.UserLogout)
            } else {
                action(Action.UserUpdate(userConfig))
            }
        }
    }

    /**
     * Handle to the connectivity collection launched in init.
     */
    private var job: Job? = null
    /**
     * Offline reader configs from the last ConfigData accepted in Loading or LoadingOffline. It is
     * null until one is accepted, which is what isOfflineConfigFound reports. Nothing in this
     * class resets it to null, including logout.
     */
    private var offlineConfigs: List<OfflineConfig?>? = null

    init {
        job?.cancel()
        // Only Connection.Disconnected maps to IsOffline; every other connection value maps to
        // IsOnline.
        job = networkModule.connected.onEach {
            if (it == Connection.Disconnected) action(Action.IsOffline)
            else action(Action.IsOnline)
        }.launchIn(scope)
        // The observer is registered on loop, so profile actions and connectivity actions come
        // from the same loop.
        profile.addObserver(profileObserver, loop)
    }

    /**
     * Each request gets its own callback bound to the user it was made for. The RequestFailed and
     * ConfigData it posts carry that user, so the reducers can drop results meant for a user who
     * is no longer current.
     */
    private fun createResponseCallback(user: UserConfig): ResponseCallback {
        return ResponseCallback(
            user,
            parser,
            storage,
            ::action,
            debugger,
            offlineConfigurationStorage
        )
    }

    /**
     * Builds a configuration from the user's reader settings without any network call, and returns
     * null for a user that carries no reader settings. As a side effect, when the user has an
     * offline block, it stores the offline cache TTL, max time and retention under the principal
     * id.
     */
    private fun getPaymentConfigFromReadersConfiguration(user: UserConfig): PaymentConfiguration? {
        if (user !is ReadersConfigurations) return null

        // Produces one entry per reader setting, in map order. A setting that is null or fails to
        // convert yields a null entry rather than being dropped, so gratuity and offlineConfigs
        // stay the same length.
        val gratuity = user.readerSettings.map {
            val config = it.value?.toReaderPaymentConfiguration()
            if (it.value == null || config == null) return@map null

            // A key that maps to no reader model falls back to DatecsV3.
            val readerModel = it.key.toReaderModel()

            config.toConfig(
                readerModel ?: ReaderModel.DatecsV3,
                user,
                storage
            )
        }

        // Same walk and fallback as above, but it produces each reader's offline config instead of
        // its tipping config.
        val offlineConfigs = user.readerSettings.map {
            val config = it.value?.toReaderPaymentConfiguration()
            if (it.value == null || config == null) return@map null

            val readerModel = it.key.toReaderModel()

            config.toOfflineConfig(readerModel ?: ReaderModel.DatecsV3)
        }

        user.offline?.let {
            offlineConfigurationStorage.setOfflineCacheTTL(
                user.principalId(),
                it.cacheTTL
            )
            offlineConfigurationStorage.setOfflineMaxTime(
                user.principalId(),
                it.maxTime
            )
            offlineConfigurationStorage.setOfflineRetentionTime(
                user.principalId(),
                it.retentionSeconds
            )
        }

        // Installments are never set on this path; only a backend response supplies them. The
        // currency comes from the profile, and the !! throws if the profile has none.
        return PaymentConfiguration(
            currency = Currency.getInstance(user.currency!!.name),
            configs = user.toPaymentMethodConfiguration(),
            accountTypeSelectionEnabled = user.accountTypeSelectionEnabled,
            installmentConfig = null,
            gratuityConfigs = gratuity,
            offlineConfigs = offlineConfigs
        )
    }

    /**
     * Limits come only from the DatecsV3 offline config; null when no such config was accepted.
     */
    override val defaultOfflinePaymentLimits: OfflinePaymentLimits?
        get() = readerV3OfflineConfiguration?.toOfflinePaymentLimits()

    /**
     * First non-null offline config whose reader model is DatecsV3.
     */
    override val readerV3OfflineConfiguration: OfflineConfig?
        get() = offlineConfigs?.find { it?.readerModel == ReaderModel.DatecsV3 }

    override val isOfflineConfigFound: Boolean
        get() = offlineConfigs != null

    /**
     * Two profiles count as the same only when both UUID and info hash match. This test decides
     * whether ConfigData is accepted and whether a new load is needed.
     */
    private fun isUserDataChanged(current: UserConfig, config: UserConfig) =
        current.userUUID != config.userUUID || current.userInfoHash() != config.userInfoHash()

    /**
     * Production path: posts a JSON body built from app and platform info to
     * cardpayment/getconfig. The answer arrives through ResponseCallback as ConfigData or
     * RequestFailed.
     */
    private fun loadFromProductionMode(user: UserConfig) {
        val paymentConfigRequest =
            PaymentConfigurationRequest
                .create(appInfo, platform.info)
                .build()
        Log.paymentConfiguration.d("App -> Backend $paymentConfigRequest")
        val callback = createResponseCallback(user)
        networkModule.createNetworkClient(Service.CardPayment, Scope.Payment).request(
            path = "cardpayment/getconfig",
            json = paymentConfigRequest,
            callback = callback
        )
    }

    /**
     * Builds the configuration at once and posts it as ConfigData, so no request is made for users
     * with reader settings.
     */
    private fun loadFromReadersConfiguration(user: UserConfig) {
        val paymentConfiguration = getPaymentConfigFromReadersConfiguration(user)
        if (paymentConfiguration != null) {
            action(Action.ConfigData(user, paymentConfiguration))
        }
    }

    /**
     * UAT path: sends app info as request params to the settings endpoint instead of a JSON body.
     * The same callback handles the answer.
     */
    private fun loadFromUATMode(user: UserConfig) {
        val paymentConfigRequest =
            makePaymentConfigurationRequestParams(
                appInfo = appInfo,
                isPublicBuild = true
            )

        Log.paymentConfiguration.d("App -> Backend $paymentConfigRequest")
        val callback = createResponseCallback(user)
        networkModule.createNetworkClient(Service.CardPayment, Scope.Payment).request(
            path = "settings",
            params = paymentConfigRequest,
            callback = callback
        )
    }

    /**
     * Offline load order: a valid file cache first, then the user's reader settings, then
     * LoadOfflineNoFound, which moves LoadingOffline to WaitingForNetwork. A configuration built
     * from reader settings is cached right away.
     */
    private fun loadOfflineFromCache(user: UserConfig) {
        restoreCache(user)?.let {
            action(Action.ConfigData(user, it))
            // let is inline, so this return leaves the whole method and no later source is tried.
            return
        }

        getPaymentConfigFromReadersConfiguration(user)?.let {
            saveCache(user, it)
            action(Action.ConfigData(user, it))
            return
        }

        action(Action.LoadOfflineNoFound(user))
    }

    /**
     * Online load order: file cache, then reader settings, then the network. Reader-setting
     * configs are not saved here; mutate writes the cache when HasConfiguration is first entered.
     */
    private fun loadPaymentConfig(user: UserConfig) {
        restoreCache(user)?.let {
            action(Action.ConfigData(user, it))
            return
        }

        if (user is ReadersConfigurations) {
            loadFromReadersConfiguration(user)
            return
        }

        // isUatMode is fixed for the manager's life, so every network load of this instance uses
        // the same endpoint.
        if (!isUatMode) {
            loadFromProductionMode(user)
        } else {
            loadFromUATMode(user)
        }
    }

    /**
     * Offline with no user. Only a profile update, which starts a local-only load, or going online
     * leaves this state.
     */
    private fun reduce(current: State.Offline, action: Action): State = when (action) {
        Action.IsOffline, Action.UserLogout, is Action.RequestFailed,
        is Action.ConfigData, is Action.Retry, is Action.EnableTipping, is Action.DisableTipping,
        is Action.EnableRefundTipping, is Action.DisableRefundTipping,
        is Action.SelectApiTippingStyle, is Action.SelectSettingsTippingStyle,
        is Action.UpdateTippingPresets, is Action.LoadOfflineNoFound -> {
            current
        }
        is Action.UserUpdate -> State.LoadingOffline(action.user)
        // Online without a user: NoConfiguration waits for a profile.
        Action.IsOnline -> State.NoConfiguration
    }

    /**
     * Loading from local sources while offline. Going online restarts as Loading for the same
     * user, which can reach the network; logout returns to Offline.
     */
    private fun reduce(current: State.LoadingOffline, action: Action): State = when (action) {
        Action.IsOnline -> State.Loading(user = current.user)
        is Action.UserUpdate, is Action.RequestFailed ->
            current
        Action.IsOffline, is Action.Retry ->
            current
        Action.UserLogout -> State.Offline
        is Action.ConfigData -> {
            // Data for another user, or for a profile whose hash changed, is ignored. Accepted
            // data also records its offline configs in offlineConfigs.
            if (isUserDataChanged(current.user, action.user)) current
            else {
                offlineConfigs = action.data.offlineConfigs
                State.HasConfiguration(current.user, action.data, false)
            }
        }
        is Action.EnableTipping, is Action.DisableTipping, is Action.EnableRefundTipping,
        is Action.DisableRefundTipping, is Action.SelectApiTippingStyle,
        is Action.SelectSettingsTippingStyle, is Action.UpdateTippingPresets ->
            current
        is Action.LoadOfflineNoFound -> State.WaitingForNetwork(action.user)
    }

    /**
     * Online with no user. A profile update starts Loading. Going offline returns to Offline,
     * where an update would load only from local sources.
     */
    private fun reduce(current: State.NoConfiguration, action: Action): State = when (action) {
        Action.IsOffline -> State.Offline
        Action.IsOnline, is Action.Retry, Action.UserLogout -> current
        is Action.UserUpdate -> State.Loading(action.user)
        is Action.RequestFailed, is Action.ConfigData,
        is Action.EnableTipping, is Action.DisableTipping, is Action.EnableRefundTipping,
        is Action.DisableRefundTipping, is Action.SelectApiTippingStyle,
        is Action.SelectSettingsTippingStyle, is Action.UpdateTippingPresets,
        is Action.LoadOfflineNoFound ->
            current
    }

    /**
     * Back-off state after a failed request. A Retry resumes loading only when its user UUID
     * matches, so a timer armed for an earlier user does nothing. Reconnecting also resumes
     * loading, and going offline waits for network instead.
     */
    private fun reduce(current: State.WaitingForRetry, action: Action): State = when (action) {
        Action.IsOnline -> State.Loading(current.user)
        Action.IsOffline -> State.WaitingForNetwork(current.user)
        is Action.Retry -> if (action.user.userUUID == current.user.userUUID) {
            State.Loading(current.user)
        } else {
            current
        }

        is Action.UserUpdate -> State.Loading(action.user)
        // Logout while in this state goes to NoConfiguration, not Offline.
        Action.UserLogout -> State.NoConfiguration
        is Action.RequestFailed, is Action.ConfigData,
        is Action.EnableTipping, is Action.DisableTipping, is Action.EnableRefundTipping,
        is Action.DisableRefundTipping, is Action.SelectApiTippingStyle,
        is Action.SelectSettingsTippingStyle, is Action.UpdateTippingPresets,
        is Action.LoadOfflineNoFound ->
            current
    }

    /**
     * Reads the cached configuration for this user. It returns null when the file is missing, has
     * another format version, is too old, belongs to another user or profile, or a debug response
     * override is set. I/O errors are caught and also return null. The read order must match the
     * write order in saveCache. The two provider parameters default to reading cacheFile directly.
     */
    internal fun restoreCache(
        user: UserConfig,
        fileInputStreamProvider: () -> FileInputStream = { FileInputStream(cacheFile) },
        dataInputStreamWrapperProvider: (FileInputStream) -> DataInputStreamWrapper =
            { DataInputStreamWrapperImpl(DataInputStream(it)) }
    ): PaymentConfiguration? {
        try {
            if (!cacheFile.exists()) return null
            // use closes the stream on every exit, including the early returns.
            fileInputStreamProvider().use {
                val dataInputStreamWrapper = dataInputStreamWrapperProvider(it)
                // The first field is the format version; any value but 2 is treated as no cache.
                val version = dataInputStreamWrapper.readInt()
                if (version != 2) return null

                // Freshness depends on connectivity. Offline, the offline payment manager judges
                // the saved-at time; online, it must be within CACHE_TTL of now. Both branches
                // read the same long, so the stream is left at the UUID either way.
                if (networkModule.connection is Connection.Disconnected) {
                    if (offlinePaymentManager.shouldInvalidatePaymentConfigurationCache(
                            cacheTimestamp = dataInputStreamWrapper.readLong()
                        )
                    ) {
                        return null
                    }
                } else {
                    val now = platform.clock.currentWallTime
                    val savedAt = dataInputStreamWrapper.readLong()
                    // Example: saved at t and read at t + CACHE_TTL + 1 gives a difference above
                    // CACHE_TTL. The cache is skipped and the caller moves on to the next source.
                    if (now - savedAt > CACHE_TTL)
                        return null
                }

                // A non-empty debug response skips the cache, so the load goes on to the next
                // source.
                val paymentResponseMock = debugger.paymentConfigurationResponse()
                if (paymentResponseMock != null && paymentResponseMock.isNotEmpty()) return null
                // UUID and info hash must both match the current profile, the same test that
                // isUserDataChanged applies.
                val userUUID = dataInputStreamWrapper.readUTF()
                if (userUUID != user.userUUID) return null
                val userInfoHash = dataInputStreamWrapper.readUTF()
                if (userInfoHash != user.userInfoHash()) return null
                // The remaining bytes are the configuration itself, decoded with the user and the
                // tipping storage.
                return paymentConfigurationManagerDeserializer.deserialize(
                    dataInputStreamWrapper.dataInputStream,
                    user,
                    storage,
                )
            }
        } catch (ex: IOException) {
            // Any I/O error, including an EOFException from a truncated file, is logged and
            // treated as no cache.
            Log.paymentConfiguration.e("Error while restoring cache", ex)
            return null
        }
    }

    /**
     * Replaces the one cache file using the layout restoreCache reads. Failures are only logged,
     * so a failed write just means a later load uses another source.
     */
    private fun saveCache(user: UserConfig, config: PaymentConfiguration) {
        try {
            if (!cacheFile.exists()) cacheFile.createNewFile()
            // FileOutputStream without append truncates the file, so old contents are fully
            // replaced.
            FileOutputStream(cacheFile).use {
                // Layout: version, saved-at time, user UUID, user info hash, configuration
                val stream = DataOutputStream(it)
                stream.writeInt(2)
                // Wall-clock time, checked on read against CACHE_TTL or the offline invalidation
                // rule.
                stream.writeLong(platform.clock.currentWallTime)
                stream.writeUTF(user.userUUID)
                stream.writeUTF(user.userInfoHash())
                config.serialize(stream)
            }
        } catch (ex: IOException) {
            Log.paymentConfiguration.e("Error while saving cache", ex)
        }
    }

    /**
     * Actions may be raised from any thread. Posting to loop serialises every state update, so
     * reduce runs for one action at a time.
     */
    override fun action(action: Action) {
        // Logs the old state, the new state and the action for every update, including updates
        // that leave the state unchanged.
        loop.post { state.update { reduce(it, action).also { new -> Log.paymentConfiguration.d("State: $it -> $new. Action: $action") } } }
    }

    /**
     * Dispatches on the current state. Each overload is an exhaustive when over Action with no
     * else, so adding an action forces every state to decide how to treat it.
     */
    internal fun reduce(current: State, action: Action): State = when (current) {
        is State.Offline -> reduce(current, action)
        is State.WaitingForRetry -> reduce(current, action)
        is State.NoConfiguration -> reduce(current, action)
        is State.WaitingForNetwork -> reduce(current, action)
        is State.Loading -> reduce(current, action)
        is State.HasConfiguration -> reduce(current, action)
        is State.LoadingOffline -> reduce(current, action)
    }

    /**
     * Loading, which can reach the network. A UserUpdate is ignored when the UUID is the same. A
     * RequestFailed is ignored unless its user is the very same object as this state's user, which
     * is the object mutate passed to the load; only then does it move to WaitingForRetry.
     */
    private fun reduce(current: State.Loading, action: Action): State = when (action) {
        Action.IsOnline -> current
        // Losing connectivity mid-request moves to WaitingForNetwork, where a late ConfigData from
        // that request is ignored.
        Action.IsOffline -> State.WaitingForNetwork(user = current.user)
        is Action.Retry -> current
        is Action.UserLogout -> State.NoConfiguration
        is Action.UserUpdate ->
            if (current.user.userUUID == action.user.userUUID) current
            else State.Loading(user = action.user)
        is Action.RequestFailed ->
            if (current.user !== action.user) current
            else State.WaitingForRetry(user = current.user)
        is Action.ConfigData -> {
            // Same acceptance rule as LoadingOffline. Entering HasConfiguration from here makes
            // mutate write the cache.
            if (isUserDataChanged(current.user, action.user)) current
            else {
                offlineConfigs = action.data.offlineConfigs
                State.HasConfiguration(current.user, action.data, false)
            }
        }
        is Action.EnableTipping, is Action.DisableTipping, is Action.EnableRefundTipping,
        is Action.DisableRefundTipping,
        is Action.UpdateTippingPresets, is Action.SelectSettingsTippingStyle,
        is Action.SelectApiTippingStyle, is Action.LoadOfflineNoFound -> current
    }

    /**
     * Holds a configuration. Connectivity only flips isOffline and keeps the configuration.
     * Tipping actions build a new configuration and record which reader model changed, so mutate
     * stores only that reader's settings. SelectApiTippingStyle also sets isUpdatedByApi, which
     * makes mutate skip storing and reporting.
     */
    private fun reduce(current: State.HasConfiguration, action: Action): State = when (action) {
        Action.IsOnline -> if (current.isOffline) {
            State.HasConfiguration(current.user, current.configuration, false)
        } else {
            current
        }
        Action.IsOffline -> if (current.isOffline) {
            current
        } else {
            State.HasConfiguration(current.user, current.configuration, true)
        }
        is Action.Retry -> current
        // Logout returns to the no-user state that matches current connectivity.
        Action.UserLogout -> {
            if (current.isOffline) {
                State.Offline
            } else {
                State.NoConfiguration
            }
        }
        is Action.UserUpdate -> {
            // An update with the same UUID and info hash is ignored; otherwise the configuration
            // is dropped. While offline, a user with reader settings can still load locally
            // through Loading, and other users wait for network.
            if (!isUserDataChanged(current.user, action.user)) {
                current
            } else {
                if (current.isOffline) {
                    if (action.user is ReadersConfigurations) {
                        State.Loading(user = action.user)
                    } else {
                        State.WaitingForNetwork(user = action.user)
                    }
                } else {
                    State.Loading(user = action.user)
                }
            }
        }
        is Action.RequestFailed -> current

        is Action.ConfigData -> current

        is Action.EnableTipping -> State.HasConfiguration(
            user = current.user,
            configuration = current.configuration.enableTipping(action.readerModel),
            isOffline = current.isOffline,
            readerModel = action.readerModel,
        )

        is Action.DisableTipping -> State.HasConfiguration(
            user = current.user,
            configuration = current.configuration.disableTipping(action.readerModel),
            isOffline = current.isOffline,
            readerModel = action.readerModel,
        )

        is Action.EnableRefundTipping ->
            State.HasConfiguration(
                user = current.user,
                configuration = current.configuration.enableRefundTipping(),
                isOffline = current.isOffline,
                readerModel = current.readerModel,
            )

        is Action.DisableRefundTipping ->
            State.HasConfiguration(
                user = current.user,
                configuration = current.configuration.disableRefundTipping(),
                isOffline = current.isOffline,
                readerModel = current.readerModel,
            )

        is Action.UpdateTippingPresets -> State.HasConfiguration(
            user = current.user,
            configuration = current.configuration.updateTippingPresets(
                action.readerModel,
                action.percentages,
            ),
            isOffline = current.isOffline,
            readerModel = action.readerModel,
        )

        is Action.SelectSettingsTippingStyle -> State.HasConfiguration(
            user = current.user,
            configuration = current.configuration.selectSettingsTippingStyle(
                action.readerModel,
                action.style,
            ),
            readerModel = action.readerModel,
            isOffline = current.isOffline,
        )

        is Action.SelectApiTippingStyle -> State.HasConfiguration(
            user = current.user,
            configuration = current.configuration.selectApiTippingStyle(
                action.readerModel,
                action.style,
            ),
            readerModel = action.readerModel,
            isUpdatedByApi = true,
            isOffline = current.isOffline,
        )
        is Action.LoadOfflineNoFound -> current
    }

    /**
     * Waiting for connectivity before a network load. Reconnecting starts Loading. An update with
     * another UUID only replaces the waiting user, and logout goes to Offline.
     */
    private fun reduce(current: State.WaitingForNetwork, action: Action): State = when (action) {
        Action.IsOnline -> State.Loading(user = current.user)
        Action.IsOffline, is Action.Retry -> current
        Action.UserLogout -> State.Offline
        is Action.UserUpdate -> {
            if (current.user.userUUID == action.user.userUUID) current
            else State.WaitingForNetwork(user = action.user)
        }
        is Action.RequestFailed, is Action.ConfigData, is Action.EnableTipping,
        is Action.DisableTipping, is Action.EnableRefundTipping, is Action.DisableRefundTipping,
        is Action.UpdateTippingPresets, is Action.SelectSettingsTippingStyle,
        is Action.SelectApiTippingStyle, is Action.LoadOfflineNoFound -> current
    }

    /**
     * Transition hook that runs side effects only on the edges below. A load starts only on
     * entering a loading state or when the user's UUID or info hash changes, so repeated updates
     * for the same user issue no duplicate requests. Example: WaitingForRetry to Loading for the
     * same user loads, because the old state was not Loading.
     */
    internal fun mutate(old: State, newState: State) {
        if (newState is State.Loading) {
            if (old !is State.Loading || old.user.userUUID != newState.user.userUUID ||
                old.user.userInfoHash() != newState.user.userInfoHash()
            ) {
                loadPaymentConfig(newState.user)
            }
        }

        if (newState is State.LoadingOffline) {
            if (old !is State.LoadingOffline ||
                old.user.userUUID != newState.user.userUUID ||
                old.user.userInfoHash() != newState.user.userInfoHash()
            ) loadOfflineFromCache(newState.user)
        }

        // The 10-second retry is armed once per entry into WaitingForRetry. The Retry carries the
        // user, so the reducer ignores it if the user changed meanwhile.
        if (newState is State.WaitingForRetry && old !is State.WaitingForRetry) {
            loop.schedule("PaymentConfigurationManager::Action::Retry", 10, TimeUnit.SECONDS) {
                action(Action.Retry(newState.user))
            }
        }
        // The cache is written only on the first transition into HasConfiguration. Later tipping
        // edits inside HasConfiguration do not rewrite it.
        if (newState is State.HasConfiguration && old !is State.HasConfiguration) {
            saveCache(newState.user, newState.configuration)
        }
        // Edits marked isUpdatedByApi skip this whole block. For every other change inside
        // HasConfiguration, the gratuity config of the state's reader model is compared before and
        // after.
        if (newState is State.HasConfiguration && old is State.HasConfiguration && !newState.isUpdatedByApi) {
            val gratuityOld = old.configuration.gratuityConfigs.find {
                it?.readerModel == newState.readerModel
            }
            val gratuityNew = newState.configuration.gratuityConfigs.find {
                it?.readerModel == newState.readerModel
            }

            // The enabled flag is stored when it changed, or when that reader had no gratuity
            // config before.
            if (gratuityNew != null && (gratuityOld == null || gratuityNew.isEnabled != gratuityOld.isEnabled)) {
                newState.readerModel?.let {
                    storage.setTippingEnabled(
                        readerModel = it,
                        userUUID = newState.user.userUUID,
                        enabled = gratuityNew.isEnabled
                    )
                }
            }

            // Uses the same 1, 2, 3 style codes that getTippingStyle reads back. Styles are
            // compared by hexCode, and a missing old config compares as null.
            if (gratuityNew != null && gratuityOld?.settingStyle?.hexCode != gratuityNew.settingStyle.hexCode) {
                newState.readerModel?.let {
                    storage.setTippingStyle(
                        readerModel = it,
                        userUUID = newState.user.userUUID,
                        style = when (gratuityNew.settingStyle) {
                            is GratuityRequestType.Extra -> 1
                            is GratuityRequestType.Total -> 2
                            is GratuityRequestType.Percent -> 3
                        }
                    )
                }
            }

            // Percentages are stored only when the new style is Percent and is not equal to the
            // old style.
            if (gratuityNew != null && gratuityNew.settingStyle is GratuityRequestType.Percent && gratuityNew.settingStyle != gratuityOld?.settingStyle) {
                newState.readerModel?.let {
                    storage.setTippingPercentages(
                        readerModel = it,
                        userUUID = newState.user.userUUID,
                        percentages = gratuityNew.settingStyle.options,
                    )
                }
            }
            // Refund tipping is one setting per user, so it counts as enabled when any reader's
            // gratuity config has it.
            val newEnabledRefundTipping = newState.configuration.gratuityConfigs
                .any { it?.isRefundEnabled == true }
            val oldEnabledRefundTipping = old.configuration.gratuityConfigs
                .any { it?.isRefundEnabled == true }
            if (newEnabledRefundTipping != oldEnabledRefundTipping) {
                storage.setRefundTippingEnabled(newState.user.userUUID, newEnabledRefundTipping)
            }
            // Transitions whose state carries no reader model are not reported.
            newState.readerModel?.let { reporter.report(it, old, newState) }
        }
    }

    /**
     * Network callback for one load. It turns the backend response into a PaymentConfiguration and
     * posts ConfigData. It posts RequestFailed on a transport error, a non-success HTTP status, a
     * missing body, a non-200 code inside the parsed body, or an IOException while processing.
     * Tipping styles and offline limits are written to storage along the way.
     */
    class ResponseCallback(
        private val user: UserConfig,
        private val parser: PaymentConfigurationResponseParser,
        private val tippingSettingsStorage: TippingSettingsStorage,
        private val action: (Action) -> Unit,
        private val debugger: PaymentConfigurationDebugger,
        private val offlineConfigurationStorage: OfflineConfigurationStorage,
    ) : NetworkClient.Callback {

        override fun onFailure(ex: IOException) {
            Log.paymentConfiguration.e("Request failed", ex)
            action(Action.RequestFailed(user))
        }

        override fun onResponse(response: NetworkClient.Response) {
            try {
                // HTTP-level failure; the body is not read.
                if (!response.isSuccessful()) {
                    Log.paymentConfiguration.d("App <- Backend http code: ${response.code}")
                    action(Action.RequestFailed(user))
                    return
                }

                // A non-blank debug response replaces the real body, so all later parsing runs on
                // the override.
                val paymentResponseMock = debugger.paymentConfigurationResponse()
                val payload = response.body()

                val body = if (paymentResponseMock.isNullOrBlank()) payload else paymentResponseMock
                Log.paymentConfiguration.d("App <- Backend $body")
                // With no override and no body there is nothing to parse.
                if (body == null) {
                    action(Action.RequestFailed(user))
                    return
                }

                val paymentResponse = parser.parse(body)
                // The code inside the parsed body is checked separately from the HTTP status. A
                // code from 500 to 599 also invalidates the response's URL, besides posting the
                // failure.
                if (paymentResponse.code != 200) {
                    action(Action.RequestFailed(user))
                    if (paymentResponse.code in 500..599) response.invalidateUrl()
                    return
                }
                // Keys here are already reader models. A reader with no gratuity block, or whose
                // style can't be resolved, yields a null entry.
                val gratuity = paymentResponse.readersPaymentConfiguration.map {
                    it.value.toConfig(it.key, user)
                }

                val offlineConfigs = paymentResponse.readersPaymentConfiguration.map {
                    it.value.toOfflineConfig(it.key)
                }

                // Offline limits are stored under the principal id, the same key used on the
                // reader-settings path.
                paymentResponse.offlineConfiguration?.let {
                    offlineConfigurationStorage.setOfflineCacheTTL(
                        user.principalId(),
                        it.cacheTTL
                    )
                    offlineConfigurationStorage.setOfflineMaxTime(
                        user.principalId(),
                        it.maxTime
                    )
                    offlineConfigurationStorage.setOfflineRetentionTime(
                        user.principalId(),
                        it.retentionTime
                    )
                }

                // Currency comes from the user profile; installments and account type selection
                // come from the response.
                val configuration = PaymentConfiguration(
                    currency = Currency.getInstance(user.currency!!.name),
                    configs = user.toPaymentMethodConfiguration(),
                    accountTypeSelectionEnabled = paymentResponse.accountTypeSelectionEnabled,
                    installmentConfig = paymentResponse.installments.toConfig(),
                    gratuityConfigs = gratuity,
                    offlineConfigs = offlineConfigs,
                )
                // The reducers accept this only if the state's user still has the same UUID and
                // info hash.
                action(Action.ConfigData(user, configuration))
            } catch (ex: IOException) {
                Log.paymentConfiguration.e("Response processing failed", ex)
                action(Action.RequestFailed(user))
            }
        }

        /**
         * A missing reader entry or missing gratuity block gives null.
         */
        private fun PaymentConfigurationResponse.ReaderPaymentConfiguration?.toConfig(
            readerModel: ReaderModel,
            user: UserConfig,
        ): PaymentConfiguration.Gratuity? {
            return this?.gratuityConfiguration?.processGratuityConfiguration(
                readerModel,
                user
            )
        }

        private fun PaymentConfigurationResponse.InstallmentsConfiguration?.toConfig(): PaymentConfiguration.Installments? {
            if (this == null) return null
            return PaymentConfiguration.Installments(
                minimum = minAmount,
                options = options,
            )
        }

        /**
         * Resolves the style, stores it at once, then requires every advertised style to be
         * mappable. Any failure gives no gratuity config for this reader.
         */
        private fun PaymentConfigurationResponse.GratuityConfiguration.processGratuityConfiguration(
            readerModel: ReaderModel,
            user: UserConfig,
        ): PaymentConfiguration.Gratuity? {

            // The resolved style is stored even if a later step returns null.
            val settingsStyle = getTippingStyle(readerModel, user) ?: return null
            saveTippingStyle(readerModel, user.userUUID, settingsStyle)

            val availableStyles = mapAvailableStyles(availableStyles) ?: return null
            // Falls back to 25 when the profile has no maximum or the value is not an integer.
            val maxPercentage = getGratuityMaxPercentage(user)
            // allowCents is true only when currencyExponent is exactly "02", a currency with cents.
            val allowCents = currencyExponent == "02"

            return createGratuityConfig(
                readerModel = readerModel,
                settingStyle = settingsStyle,
                customPercentages = tippingSettingsStorage.getCustomPercentages(
                    readerModel,
                    user.userUUID
                ),
                availableStyles = availableStyles,
                isAvailable = isGratuityAvailable,
                user = user,
                maxPercentage = maxPercentage,
                allowCents = allowCents,
            )
        }

        /**
         * Style precedence is the locally stored choice, then the first advertised style, then the
         * response's own style. The chosen name must also appear in availableStyles. Example:
         * stored 3 gives PERCENTAGE; if the response lists only EXTRA_AMOUNT, toGratuityStyle
         * finds no match and this returns null.
         */
        private fun PaymentConfigurationResponse.GratuityConfiguration.getTippingStyle(
            readerModel: ReaderModel,
            user: UserConfig,
        ): GratuityRequestType? {
            val settingsStyle = tippingSettingsStorage.getTippingStyle(
                readerModel,
                user.userUUID
            )

            // Any stored value other than 1, 2 or 3 counts as no local choice.
            val localStyle = when (settingsStyle) {
                1 -> "EXTRA_AMOUNT"
                2 -> "TOTAL_AMOUNT"
                3 -> "PERCENTAGE"
                else -> null
            }

            val style = localStyle
                ?: availableStyles.firstOrNull()?.style
                ?: this.style

            val gratuityStyle = toGratuityStyle(style, availableStyles) ?: return null
            return toGratuityRequestType(gratuityStyle, readerModel, user)
        }

        /**
         * All or nothing: one unknown style name makes the whole result null, because the return
         * inside the inline map leaves this function.
         */
        private fun PaymentConfigurationResponse.GratuityConfiguration.mapAvailableStyles(
            availStyles: List<PaymentConfigurationResponse.GratuityStyle>,
        ): List<GratuityRequestType>? {
            return availStyles.map {
                mapToGratuityRequestType(it) ?: return null
            }
        }

        /**
         * Writes the style as the 1, 2, 3 code that getTippingStyle reads back.
         */
        private fun saveTippingStyle(
            readerModel: ReaderModel,
            userUUID: String,
            style: GratuityRequestType,
        ) {
            tippingSettingsStorage.setTippingStyle(
                readerModel = readerModel,
                userUUID = userUUID,
                style = when (style) {
                    is GratuityRequestType.Extra -> 1
                    is GratuityRequestType.Total -> 2
                    is GratuityRequestType.Percent -> 3
                }
            )
        }

        /**
         * Both a null maximum and a NumberFormatException fall through to 25. Example: "30" gives
         * 30, "abc" gives 25.
         */
        private fun getGratuityMaxPercentage(user: UserConfig): Int {
            return try {
                user.gratuityMaxPercentage()?.toInt()
            } catch (e: NumberFormatException) {
                null
            } ?: 25
        }

        /**
         * Enabled and refund-enabled come from local storage. Refund availability depends only on
         * the isRefundTippingEnabled beta feature on the user.
         */
        private fun createGratuityConfig(
            readerModel: ReaderModel,
            settingStyle: GratuityRequestType,
            customPercentages: List<Int>?,
            availableStyles: List<GratuityRequestType>,
            isAvailable: Boolean,
            user: UserConfig,
            maxPercentage: Int,
            allowCents: Boolean,
        ): PaymentConfiguration.Gratuity {
            val isTippingEnabled =
                tippingSettingsStorage.isTippingEnabled(readerModel, user.userUUID)
            val isRefundTippingBetaFeatureEnabled = "isRefundTippingEnabled" in user.betaFeatures
            val isRefundTippingEnabled =
                tippingSettingsStorage.isRefundTippingEnabled(user.userUUID)

            return PaymentConfiguration.Gratuity(
                readerModel = readerModel,
                settingStyle = settingStyle,
                customPercentages = customPercentages,
                availableStyles = availableStyles,
                isAvailable = isAvailable,
                isEnabled = isTippingEnabled,
                isRefundAvailable = isRefundTippingBetaFeatureEnabled,
                isRefundEnabled = isRefundTippingEnabled,
                maxPercentage = maxPercentage,
                allowCents = allowCents,
            )
        }

        /**
         * Builds the chosen style. For PERCENTAGE the options come from tipping storage, with the
         * server defaults passed along. Unknown names give null.
         */
        private fun toGratuityRequestType(
            gratuityStyle: PaymentConfigurationResponse.GratuityStyle,
            readerModel: ReaderModel,
            user: UserConfig,
        ): GratuityRequestType? {
            return when (gratuityStyle.style) {
                "EXTRA_AMOUNT" ->
                    GratuityRequestType.Extra(
                        minimumVersion = gratuityStyle.minimumVersion,
                        allowCents = gratuityStyle.allowCents,
                    )

                "TOTAL_AMOUNT" ->
                    GratuityRequestType.Total(
                        minimumVersion = gratuityStyle.minimumVersion,
                        allowCents = gratuityStyle.allowCents,
                    )

                "PERCENTAGE" ->
                    GratuityRequestType.Percent(
                        options = tippingSettingsStorage.getTippingPercentages(
                            readerModel = readerModel,
                            userUUID = user.userUUID,
                            percentages = gratuityStyle.defaultPercentages,
                        ),
                        minimumVersion = gratuityStyle.minimumVersion,
                        allowCents = gratuityStyle.allowCents,
                    )

                else -> null
            }
        }

        private fun toGratuityStyle(
            style: String?,
            availableStyles: List<PaymentConfigurationResponse.GratuityStyle>,
        ): PaymentConfigurationResponse.GratuityStyle? {
            // First advertised style whose name equals the chosen one, or null if none does.
            return availableStyles.firstOrNull { it.style == style }
        }

        /**
         * Maps an advertised style for the availableStyles list. PERCENTAGE here uses only the
         * server defaults, never stored percentages.
         */
        private fun mapToGratuityRequestType(
            gratuityStyle: PaymentConfigurationResponse.GratuityStyle,
        ): GratuityRequestType? = when (gratuityStyle.style) {
            "EXTRA_AMOUNT" -> GratuityRequestType.Extra(
                minimumVersion = gratuityStyle.minimumVersion,
                allowCents = gratuityStyle.allowCents,
            )

            "TOTAL_AMOUNT" -> GratuityRequestType.Total(
                minimumVersion = gratuityStyle.minimumVersion,
                allowCents = gratuityStyle.allowCents,
            )

            "PERCENTAGE" -> {
                // When the server sends no defaults, the options fall back to 15, 20 and 25.
                val percentages = gratuityStyle.defaultPercentages ?: listOf(15, 20, 25)
                GratuityRequestType.Percent(
                    options = percentages,
                    minimumVersion = gratuityStyle.minimumVersion,
                    allowCents = gratuityStyle.allowCents,
                )
            }

            else -> null
        }
    }
}
