/*
 * Runs card reader configuration: one observer per registered reader tag watches both that
 * reader's state and the user config, and answers each reader state with commands sent back to the
 * reader. A session begins when the reader reports it is not configured, and ends on any reader
 * state outside the configuration flow. Its stamp is kept in a shared state and checked by network
 * callbacks, so replies from an ended session are dropped. The flow is Start, then either a cached
 * configuration or backend requests. Those replies issue command batches that the reader runs and
 * reports back, until the backend finishes and the result is stored and applied.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.ConfigurationSettings
import com.torlatro.sdk.createConfigurationSettings
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.userInfoHash
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.network.ReaderServiceUrlRepository
import com.torlatro.sdk.feature.cardreader.readers.storage.ConfigurationStorage
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Keeps the per-tag observers and hands every one the same collaborators plus one shared chunkSize
 * flow.
 */
internal class ReaderConfiguratorImpl(
    private val storage: ConfigurationStorage,
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val userConfig: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val offlinePaymentManager: SharedOfflinePaymentManager,
    private val readerServiceUrlRepository: ReaderServiceUrlRepository,
) : ReaderConfigurator {

    /**
     * Guarded by the instance lock in register and forget; at most one observer per tag.
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    /**
     * Shared by all observers created here; each one rewrites it whenever its user config changes,
     * so the value reflects the latest such update from any reader.
     */
    override val chunkSize: MutableStateFlow<Int?> = MutableStateFlow(null)

    override fun forget(tag: String) {
        // Only the map removal runs under the lock; unregistering happens outside it, and an
        // unknown tag yields null so nothing is unregistered.
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * A tag must be forgotten before it can be registered again; a duplicate throws while holding
     * the lock, leaving the existing observer untouched.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(
                tag,
                reader,
                model,
                storage,
                networkModule,
                appInfo,
                platform,
                locationInfo,
                userConfig,
                translations,
                ConfigurationValidator.Companion::invoke,
                chunkSize,
                ResponseParser.create(),
                offlinePaymentManager,
                readerServiceUrlRepository,
                createConfigurationSettings(),
            ).also {
                // Stored before the observer subscribes, so a concurrent forget for this tag can
                // already find it.
                observers[tag] = it
            }
        }.register(eventsLoop)
    }

    /**
     * Per-reader state machine: reader state changes and user config changes both update one
     * MutableState, and network replies check it before acting.
     */
    internal class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val readerModel: ReaderModel,
        private val storage: ConfigurationStorage,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val userConfig: com.torlatro.sdk.commons.state.State<UserConfig?>,
        private val translations: Translations,
        private val configurationValidatorFactory: (CardReaderInfo) -> ConfigurationValidator,
        private val chunkSize: MutableStateFlow<Int?>,
        private val responseParser: ResponseParser = ResponseParser.create(),
        private val offlinePaymentManager: SharedOfflinePaymentManager,
        private val readerServiceUrlRepository: ReaderServiceUrlRepository,
        private val configurationSettings: ConfigurationSettings,
    ) {

        /**
         * Both subscriptions deliver on the same events loop, which keeps the user and reader
         * updates in one order.
         */
        fun register(eventsLoop: EventsLoop) {
            userConfig.addObserver(userConfigObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Must be called with the same observer instances that register used, which are the fields
         * below.
         */
        fun unregister() {
            userConfig.removeObserver(userConfigObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        /**
         * Each configuration state maps to a reduce overload that may send reader commands and
         * returns the next State; the dispatch runs inside state.update.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                this@ReaderStateObserver.state.update {
                    when (state) {
                        is ReaderState.NotConfigured ->
                            it.reduce(state)
                        is ReaderConfigurator.State.Started ->
                            it.reduce(state)
                        is ReaderConfigurator.State.BatchResult ->
                            it.reduce(state)
                        is ReaderConfigurator.State.Batch ->
                            it.reduce(state)
                        is ReaderConfigurator.State.CommunicationFinished ->
                            it.reduce(state)
                        // any other reader state ends the current configuration session
                        else -> it.cleanupSession()
                    }
                }
            }
        }

        /**
         * Rebuilds the user info on every config change while keeping the current session number,
         * so a running configuration continues under the new user data.
         */
        private val userConfigObserver = object : StateObserver<UserConfig?> {
            override fun onNext(value: UserConfig?) {
                val userUUID = value?.userUUID
                // A user is known only when both the config and its UUID are present; otherwise
                // later steps fail with AuthRequired.
                val userInfo = if (value != null && userUUID != null) {
                    UserInfo(
                        id = userUUID,
                        infoHash = value.userInfoHash(),
                        currency = value.currency,
                    )
                } else {
                    null
                }

                // Only the DatecsV3 model sets a chunk size, which BatchResult requests then send
                // for the "scs" context.
                chunkSize.value =
                    if (readerModel == ReaderModel.DatecsV3) {
                        1900
                    } else {
                        null
                    }
                state.update { State.UserSessionState(userInfo, it.session) }
            }
        }

        /**
         * A session of 0 means no configuration is running; a running one holds the boot-relative
         * time at which it started.
         */
        private val state: MutableState<State> = MutableState.create(State.UserSessionState(null, 0L))

        /**
         * Returns the same instance when no session is active, so repeated unrelated reader states
         * do not produce new state objects.
         */
        private fun State.cleanupSession() =
            if (session == 0L) {
                this
            } else {
                State.UserSessionState(userInfo, 0L)
            }

        /**
         * Starts a session: stamps it with time since boot, builds a network client for the
         * configuration service, and passes both to the reader inside the Start command.
         */
        private fun State.reduce(readerState: ReaderState.NotConfigured): State {
            val session = platform.clock.timeSinceBoot
            val start = translations.translate(
                LocaleSource.Account,
                R.string.reader_display_reading_card,
            )
            val networkClient = networkModule.createNetworkClient(
                readerServiceUrlRepository.configurationService(),
                Scope.Payment,
            )
            val configurationContext = ReaderConfigurator.ConfigurationContext(
                session,
                networkClient = networkClient,
            )
            // The reader is expected to answer with a Started state carrying this context back,
            // which reduce(Started) uses for the request.
            reader.command(ReaderConfigurator.Command.Start(start, configurationContext))
            return State.UserSessionState(userInfo, session)
        }

        /**
         * Decides between the cache, replaying cached commands, failing offline, or asking the
         * backend. Only the backend path returns through sendRequest; every other path ends by
         * sending one reader command.
         */
        private fun State.reduce(readerState: ReaderConfigurator.State.Started): State {
            if (userInfo == null) {
                reader.command(
                    ReaderConfigurator.Command.SetFailed(
                        ReaderConfigurator.Error.AuthRequired,
                        translations.translate(
                            LocaleSource.Account,
                            R.string.reader_configuration_failed,
                        ),
                    ),
                )
                return this
            }

            // With user-agnostic configs allowed, the lookup uses the tag alone; otherwise it also
            // needs the user id and info hash, so a different user or changed info misses the
            // cache.
            val cachedConfiguration =
                if (configurationSettings.allowUserAgnosticReaderConfig) {
                    storage.get(tag)
                } else {
                    storage.get(tag, userInfo.id, userInfo.infoHash, 22)
                }

            // All three must hold to skip the backend: a cache exists, the model allows skipping,
            // and the cache is current for this time and reader software.
            if (cachedConfiguration != null &&
                readerState.info.model.canSkipConfiguration &&
                cachedConfiguration.isUpToDate(platform.clock.currentWallTime, readerState.info.software)
            ) {
                Log.readerConfigurator.d("Configuration is up to date. Skip backend request")
                reader.command(ReaderConfigurator.Command.SetDone(cachedConfiguration))
                return this
            }

            // First request of a conversation; unlike later ones it carries no reader responses,
            // currency or context.
            val request = ConfigRequest(appInfo, platform.info)
                .serial(readerState.info.serial)
                .identifier(readerState.info.model.identifier(readerState.info.capabilities))
                .protocolState("READY_TO_ISSUE_COMMAND")

            // When the offline payment manager rejects the cache, the cache is not offered as a
            // fallback for the backend request.
            val configuration =
                if (offlinePaymentManager.shouldInvalidateReaderConfigurationCache(
                        cachedConfiguration,
                        readerState.info,
                    )
                ) {
                    // A cached "CONFIGURATION" named command with a context can be replayed on the
                    // reader directly, with no backend call at this step.
                    val namedCommand: NamedCommand? =
                        cachedConfiguration?.namedCommands?.get("CONFIGURATION")
                    val context: String? = namedCommand?.context

                    // Both must be present; a command without context falls through to the network
                    // checks.
                    if (namedCommand != null && context != null) {
                        this@ReaderStateObserver.reader.command(
                            ReaderConfigurator.Command.Batch(
                                commands = namedCommand.commands,
                                context = context,
                            ),
                        )
                        return this
                    }

                    // With the cache rejected and no connection, nothing is left to fall back to.
                    if (networkModule.connection is Connection.Disconnected) {
                        this@ReaderStateObserver.reader.command(
                            ReaderConfigurator.Command.SetFailed(
                                ReaderConfigurator.Error.NetworkError,
                                translations.translate(
                                    LocaleSource.Account,
                                    R.string.reader_configuration_network_error,
                                ),
                            ),
                        )
                        return this
                    }
                    // Null here means backend failures during this request end in SetFailed
                    // instead of the cache.
                    null
                } else if (networkModule.connection is Connection.Disconnected) {
                    // Offline, the cache is used as it is; with no cache the configuration fails.
                    this@ReaderStateObserver.reader.command(
                        if (cachedConfiguration != null) {
                            ReaderConfigurator.Command.SetDone(cachedConfiguration)
                        } else {
                            ReaderConfigurator.Command.SetFailed(
                                ReaderConfigurator.Error.NetworkError,
                                translations.translate(
                                    LocaleSource.Account,
                                    R.string.reader_configuration_network_error,
                                ),
                            )
                        },
                    )
                    return this
                } else {
                    // Online with a usable or absent cache: the backend is asked, and this cache
                    // becomes the fallback if the request fails.
                    cachedConfiguration
                }

            // Uses the client from the context the reader echoed back and tags the callback with
            // the current session.
            sendRequest(
                readerState.info.model.configurationUrl(),
                readerState.configurationContext,
                session,
                readerState.info,
                request.build(),
                configuration,
            )

            return this
        }

        /**
         * Sends the results of a finished batch back to the backend; no cache is passed, so any
         * failure from here on ends in SetFailed.
         */
        private fun State.reduce(readerState: ReaderConfigurator.State.BatchResult): State {
            // The offline check comes first, so a disconnected reader fails with NetworkError even
            // when no user is known.
            if (networkModule.connection is Connection.Disconnected) {
                reader.command(
                    ReaderConfigurator.Command.SetFailed(
                        ReaderConfigurator.Error.NetworkError,
                        translations.translate(
                            LocaleSource.Account,
                            R.string.reader_configuration_failed,
                        ),
                    ),
                )
                return this
            }

            if (userInfo == null) {
                reader.command(
                    ReaderConfigurator.Command.SetFailed(
                        ReaderConfigurator.Error.AuthRequired,
                        translations.translate(
                            LocaleSource.Account,
                            R.string.reader_configuration_failed,
                        ),
                    ),
                )
                return this
            }

            // The reader's context is returned to the backend, which lets it continue the same
            // conversation step.
            val request = ConfigRequest(
                appInfo,
                platform.info,
            )
                .serial(readerState.info.serial)
                .identifier(readerState.info.model.identifier(readerState.info.capabilities))
                .protocolState("RESPONSE_FROM_READER")
                .responses(readerState.results)
                .currency(userInfo.currency?.name)
                .context(readerState.context)

            // Added only when a chunk size is set and the batch context is exactly "scs"; for
            // example a DatecsV3 reader sends 1900 here.
            chunkSize.value?.let {
                if (readerState.context == "scs") {
                    request.chunkSize(it)
                }
            }

            sendRequest(
                readerState.info.model.configurationUrl(),
                readerState.configurationContext,
                session,
                readerState.info,
                request.build(),
            )

            return this
        }

        /**
         * Runs the batch one command at a time: each reader report of one more result comes back
         * here and selects the next command.
         */
        private fun State.reduce(readerState: ReaderConfigurator.State.Batch): State {
            // Example: with 3 commands and 1 result, command index 1 is sent next; with 3 results
            // the batch is complete. An empty batch goes straight to BatchResult.
            if (readerState.results.size < readerState.commands.size) {
                val cmd = readerState.commands[readerState.results.size]
                // Each batch command must be a ParametrisedCommand; any other type makes the cast
                // throw.
                val callback = (cmd as ParametrisedCommand).builder()
                reader.command(ReaderConfigurator.Command.BatchCommand(callback))
            } else {
                reader.command(
                    ReaderConfigurator.Command.BatchResult(
                        readerState.results,
                        readerState.context,
                    ),
                )
            }
            return this
        }

        /**
         * Final step: builds the configuration from what the backend sent, stamped with the
         * current wall time and reader software, then stores it and applies it.
         */
        private fun State.reduce(readerState: ReaderConfigurator.State.CommunicationFinished): State {
            if (userInfo == null) {
                reader.command(
                    ReaderConfigurator.Command.SetFailed(
                        ReaderConfigurator.Error.AuthRequired,
                        translations.translate(
                            LocaleSource.Account,
                            R.string.reader_configuration_failed,
                        ),
                    ),
                )
                return this
            }

            val configuration = ReaderConfiguration.create(
                platform.clock.currentWallTime,
                readerState.info.software,
                readerState.pinByPassSupport,
                readerState.softwareUpdate,
                readerState.namedCommands,
                readerState.storeAndForwardSupport,
            )
            // Storage always uses the user-keyed form here, whatever allowUserAgnosticReaderConfig
            // says for reading.
            storage.store(tag, userInfo.id, userInfo.infoHash, 22, configuration)
            reader.command(ReaderConfigurator.Command.SetDone(configuration))
            return this
        }

        /**
         * Immutable snapshot of the known user and the current session number; UserSessionState is
         * its only subclass.
         */
        sealed class State(
            val userInfo: UserInfo?,
            val session: Long,
        ) {
            class UserSessionState(
                userInfo: UserInfo?,
                session: Long,
            ) : State(userInfo, session)
        }

        /**
         * Identifies the user for cache keys and carries the currency sent in BatchResult
         * requests.
         */
        class UserInfo(
            val id: String,
            val infoHash: String,
            val currency: CurrencyCode?,
        )

        /**
         * Fires the request asynchronously; the result arrives later on ConfigurationCallback,
         * which carries the session and fallback cache of this call.
         */
        private fun sendRequest(
            endpoint: String,
            context: ReaderConfigurator.ConfigurationContext,
            session: Long,
            info: CardReaderInfo,
            request: String,
            cachedConfiguration: ReaderConfiguration? = null,
        ) {
            context.networkClient.request(
                endpoint,
                request,
                ConfigurationCallback(session, info, cachedConfiguration),
            )
            Log.readerConfigurator.d("App -> Backend $request")
        }

        /**
         * Inner class so its methods can read the observer's state and send reader commands.
         */
        private inner class ConfigurationCallback(
            val session: Long,
            val readerInfo: CardReaderInfo,
            val cachedConfiguration: ReaderConfiguration? = null,
        ) : NetworkClient.Callback {
            override fun onFailure(e: IOException) {
                Log.readerConfigurator.e("Request failed", e)
                // The update leaves the state as it is and only gates the side effect. Example: a
                // request sent in session 5000 is ignored if the reader left the flow (session 0)
                // or a newer session began.
                state.update {
                    if (session == it.session) {
                        fallbackToCacheOrFail(
                            cachedConfiguration,
                            R.string.reader_configuration_network_error,
                            ReaderConfigurator.Error.NetworkError,
                        )
                    }
                    it
                }
            }

            override fun onResponse(response: NetworkClient.Response) {
                state.update {
                    if (session == it.session) {
                        processResponse(readerInfo, response, cachedConfiguration)
                    }
                    it
                }
            }
        }

        /**
         * Applies the cache as the final configuration when one was handed along; otherwise fails
         * with the given error and the translated message.
         */
        fun fallbackToCacheOrFail(
            cachedConfiguration: ReaderConfiguration?,
            message: Int,
            error: ReaderConfigurator.Error,
        ) {
            if (cachedConfiguration != null) {
                reader.command(ReaderConfigurator.Command.SetDone(cachedConfiguration))
            } else {
                val t = translations.translate(
                    LocaleSource.Account,
                    message,
                )
                reader.command(ReaderConfigurator.Command.SetFailed(error, t))
            }
        }

        /**
         * Checks the reply in order: HTTP success, non-empty body, parsed status 200, payload
         * present, then the protocol state. The first check that fails ends with a fallback.
         */
        fun processResponse(
            readerInfo: CardReaderInfo,
            response: NetworkClient.Response,
            cachedConfiguration: ReaderConfiguration?,
        ) {
            try {
                if (!response.isSuccessful()) {
                    Log.readerConfigurator.d("App <- Backend http code: ${response.code}, response: ${response.body()}")
                    fallbackToCacheOrFail(
                        cachedConfiguration,
                        R.string.reader_configuration_failed,
                        ReaderConfigurator.Error.BackendError,
                    )
                    return
                }

                val body = response.body()
                Log.readerConfigurator.d("App <- Backend $body")
                // Null or empty bodies are treated alike as EmptyResponse.
                if (body.isNullOrEmpty()) {
                    fallbackToCacheOrFail(
                        cachedConfiguration,
                        R.string.reader_configuration_failed,
                        ReaderConfigurator.Error.EmptyResponse,
                    )
                    return
                }

                val parsedResponse = responseParser.parse(body)
                // A body can report its own status even when the HTTP layer succeeded; any value
                // other than 200 counts as a backend error.
                if (parsedResponse.status != 200) {
                    fallbackToCacheOrFail(
                        cachedConfiguration,
                        R.string.reader_configuration_failed,
                        ReaderConfigurator.Error.BackendError,
                    )

                    // Only 5xx statuses invalidate the service URL, and this happens after the
                    // reader has already received its fallback command. For example, 503
                    // invalidates it while 404 does not.
                    if (parsedResponse.status in 500..599) {
                        response.invalidateUrl()
                    }
                    return
                }

                if (!parsedResponse.hasPayload) {
                    fallbackToCacheOrFail(
                        cachedConfiguration,
                        R.string.reader_configuration_failed,
                        ReaderConfigurator.Error.EmptyPayload,
                    )
                    return
                }

                // Parsing can throw IOException, which the catch below turns into a NetworkError
                // fallback.
                val payload = parsedResponse.payload(ConfigPayloadParser())

                Log.readerConfigurator.d("Processing new protocol state: ${payload.state}")
                // Only two protocol states are accepted; anything else falls back with
                // UnsupportedConversation.
                when (payload.state) {
                    "ISSUE_READER_COMMAND" -> {
                        // Without a context the reader's results could not be tied back to this
                        // step, so the conversation ends with EmptyContext.
                        if (payload.context != null) {
                            reader.command(
                                ReaderConfigurator.Command.Batch(
                                    commands = payload.commands,
                                    context = payload.context,
                                ),
                            )
                        } else {
                            fallbackToCacheOrFail(
                                cachedConfiguration,
                                R.string.reader_configuration_failed,
                                ReaderConfigurator.Error.EmptyContext,
                            )
                        }
                    }
                    "COMMUNICATION_FINISHED" -> {
                        // A validator is created per reply for this reader's info; a payload it
                        // rejects is never sent to the reader.
                        val isValid = configurationValidatorFactory(readerInfo).isValid(payload)
                        // On success the reader is expected to report CommunicationFinished, which
                        // reduce(CommunicationFinished) stores and applies.
                        if (isValid) {
                            reader.command(
                                ReaderConfigurator.Command.FinishCommunication(
                                    namedCommands = payload.namedCommands,
                                    softwareUpdate = payload.softwareUpdate,
                                    pinByPassSupport = payload.pinByPassSupport,
                                    storeAndForwardSupport = payload.storeAndForwardSupport,
                                ),
                            )
                        } else {
                            Log.readerConfigurator.e("Configuration response payload is not valid")
                            fallbackToCacheOrFail(
                                cachedConfiguration,
                                R.string.reader_configuration_failed,
                                ReaderConfigurator.Error.InvalidConfiguration,
                            )
                        }
                    }
                    else -> {
                        Log.readerConfigurator.e("Unsupported conversation ${payload.state}")
                        fallbackToCacheOrFail(
                            cachedConfiguration,
                            R.string.reader_configuration_failed,
                            ReaderConfigurator.Error.UnsupportedConversation,
                        )
                    }
                }
            } catch (e: IOException) {
                // Covers IOExceptions raised anywhere in reading or parsing the reply, reported as
                // a network error rather than a backend one.
                Log.readerConfigurator.e("Response processing failed", e)
                fallbackToCacheOrFail(
                    cachedConfiguration,
                    R.string.reader_configuration_network_error,
                    ReaderConfigurator.Error.NetworkError,
                )
            }
        }
    }
}
