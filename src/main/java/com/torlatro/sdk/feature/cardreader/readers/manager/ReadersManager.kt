/*
 * Declares the card-reader manager contract as a set of states and actions, plus a factory that
 * wires every reader component around one shared events loop. `create` builds the vendor touch
 * managers, storage and the transactions manager first, because most later components take pieces
 * of them. It then collects the per-reader state managers into one list and builds the offline
 * validator. Next it constructs `ReadersManagerImpl` with factories for readers, observers and
 * pairing managers. Only after that can the touch managers and the availability checker receive
 * the finished manager, since each of them was created before it existed.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import android.content.Context
import android.os.PowerManager

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurationAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfiguratorImpl
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfiguratorStarter
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.network.createReaderServiceUrlRepository
import com.torlatro.sdk.feature.cardreader.readers.offline.OfflineReaderValidator
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsKnockerUpper
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderAuthorizer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSleepMonitor
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsStayAwakeMonitor
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderResetReporter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2.DatecsReaderTouchV2Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdaterImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcherImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.UpdateDebugger
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManagerAnalytics
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import kotlin.Pair

/**
 * Callers drive it only through `action`; results are read back from `state`. Pairing,
 * transactions, offline validation and accessibility are exposed as separate components built in
 * `create`.
 */
internal interface ReadersManager {

    /**
     * Every `toString` here returns only the state's name, so logging a state never prints the
     * carried user config, readers or observers.
     */
    sealed class State {
        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        /**
         * Paused, Loading and Empty keep the `UserConfig` internal, while HasReaders exposes its
         * user publicly. Initial and NoUserProfile carry no user at all.
         */
        class Paused(internal val user: UserConfig) : State() {
            override fun toString(): String = "Paused"
        }

        object NoUserProfile : State() {
            override fun toString(): String = "NoUserProfile"
        }

        class Loading(internal val user: UserConfig) : State() {
            override fun toString(): String {
                return "Loading"
            }
        }

        class Empty(internal val user: UserConfig) : State() {
            override fun toString(): String {
                return "Empty"
            }
        }

        /**
         * Holds both the public reader states and an internal map of `CardReaderStateObserver`s
         * keyed by String. These observers are the ones produced by the observer factory passed in
         * `create`.
         */
        class HasReaders(
            val user: UserConfig,
            val readers: List<CardReaderState>,
            internal val observers: Map<String, CardReaderStateObserver>,
        ) : State() {
            override fun toString(): String {
                return "HasReaders"
            }
        }
    }

    /**
     * Like the states, every action's `toString` gives only its name, so tags, reader info and
     * user data stay out of logs.
     */
    sealed class Action {
        object Start : Action() {
            override fun toString(): String = "Start"
        }

        object Stop : Action() {
            override fun toString(): String = "Stop"
        }

        /**
         * Carries the tag, the reader info and an already built `Reader`. `RestoreReaders` carries
         * only tag and info pairs, so restored readers still have to be built.
         */
        class Save(val tag: String, val info: CardReaderInfo, val reader: Reader) : Action() {
            override fun toString(): String = "Save"
        }

        class Forget(val tag: String) : Action() {
            override fun toString(): String = "Forget"
        }

        class ReaderStateChanged(val state: CardReaderState) : Action() {
            override fun toString(): String = "ReaderStateChanged"
        }

        /**
         * `user` is nullable here, while every state that holds a user holds a non-null one.
         */
        class ProfileStateChanged(val user: UserConfig?) : Action() {
            override fun toString(): String = "ProfileStateChanged"
        }

        class RestoreReaders(
            val readers: List<Pair<String, CardReaderInfo>>,
            val user: UserConfig,
        ) : Action() {
            override fun toString(): String = "RestoreReaders"
        }
    }

    fun action(action: Action)

    val offlineReaderValidator: OfflineReaderValidator

    val paymentAccessibilityManager: PaymentsAccessibilityManager

    val pairingManager: PairingManager

    val transactionsManager: TransactionsManager

    /**
     * Fully qualified because the nested sealed `State` above shadows the commons `State` wrapper
     * inside this interface.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    companion object {
        fun create(
            context: Context,
            bluetooth: Bluetooth,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            analytics: Analytics,
            translations: Translations,
            locationInfo: LocationInfo,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            isUatMode: Boolean,
            wiredDirectPair: Boolean,
            encryptor: Encryptor,
            environment: Environment,
            datadogUtil: DatadogUtil,
        ): ReadersManager {
            // This single `EventsLoop.readers` executor goes to most components built below, and
            // also to the state flow at the end. They therefore all share the same loop.
            val executor = EventsLoop.readers

            val touchV1Manager = DatecsReaderTouchV1Manager.create(context, analytics, executor)
            val touchV2Manager = DatecsReaderTouchV2Manager.create(context, executor)
            // True only when neither touch manager reports its hardware. For example, on a device
            // where `isDatecsReaderTouchV2Hardware` is true, this is `!false && !true`, which
            // gives false, and no availability checker is built.
            val usingDesaySdk = !touchV1Manager.info.isDatecsReaderTouchHardware && !touchV2Manager.info.isDatecsReaderTouchV2Hardware
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val storage = Storage.create(context, appInfo.deviceId)
            val userConfig = merchantConfig.userConfigState
            val availableReadersHolder = AvailableReadersHolder.create()
            // This is null on touch hardware. It is passed as null to `TransactionsManager` and
            // `PairingManager`, and the safe call near the end then skips the state hand-off.
            val connectionAvailabilityChecker =
                if (usingDesaySdk) ReaderConnectionAvailabilityCheckerImpl(executor, bluetooth) else null
            // One repository, chosen by `isUatMode`, is shared by the reader configurator and the
            // update descriptors fetcher.
            val serviceUrlRepository = createReaderServiceUrlRepository(isUatMode)

            // Built before the other components because its `offlinePaymentManager`,
            // `stateManagers` and `paymentConfigurationManager` are read further down.
            val transactionsManager = TransactionsManager.create(
                context,
                networkModule,
                appInfo,
                locationInfo,
                merchantConfig,
                analytics,
                translations,
                availableReadersHolder,
                connectionAvailabilityChecker,
                touchV1Manager.transactionAccessibilityFactory,
                offlineConfigurationStorage,
                isUatMode,
                encryptor,
                environment,
                datadogUtil,
            )

            // The same `Platform` object serves as platform for the configurator and validator, as
            // `platform.info` for the updater and as `platform.clock` for the reporter.
            val platform = Platform

            val readerConfigurator = ReaderConfiguratorImpl(
                storage.configuration,
                networkModule,
                appInfo,
                platform,
                locationInfo,
                merchantConfig.userConfigState,
                translations,
                executor,
                transactionsManager.offlinePaymentManager,
                serviceUrlRepository,
            )

            // The authorizer, the knocker-upper and every `PairingManager` all use the same
            // `storage.encryptionKeys`.
            val authorizer = DatecsReaderAuthorizer(storage.encryptionKeys, executor)

            val readerConfiguratorStarter = ReaderConfiguratorStarter(networkModule, executor)

            val upper = DatecsKnockerUpper(storage.encryptionKeys, executor)

            val updateDescriptorsFetcher = DatecsUpdateDescriptorsFetcherImpl(
                networkModule,
                translations,
                executor,
                UpdateDebugger.updateDebugger,
                serviceUrlRepository,
            )

            val softwareUpdater = DatecsSoftwareUpdaterImpl(
                storage.update,
                networkModule,
                appInfo,
                platform.info,
                locationInfo,
                executor,
            )

            val sleepMonitor = DatecsSleepMonitor(executor)
            val wakeMonitor = DatecsStayAwakeMonitor(powerManager, executor)
            // Wraps `readerConfigurator`, so it has to be constructed after it. Both end up in the
            // state manager list.
            val reporter = ReaderConfigurationAnalyticsReporter(
                readerConfigurator,
                analytics,
                executor,
                appInfo,
                platform.clock,
            )

            // Mutable so that more managers can be appended. The final order is these ten core
            // managers, then the transaction managers, then the build-specific ones.
            val stateManagers = mutableListOf<ReaderStateManager>(
                authorizer,
                readerConfigurator,
                readerConfiguratorStarter,
                upper,
                updateDescriptorsFetcher,
                softwareUpdater,
                sleepMonitor,
                wakeMonitor,
                reporter,
                ReaderResetReporter(analytics, executor, appInfo)
            )

            stateManagers.addAll(transactionsManager.stateManagers)

            // `BuildSpecificStateManagers.list` receives the executor and the whole `storage`,
            // whereas the core managers above get only single storage parts.
            stateManagers.addAll(
                BuildSpecificStateManagers.list(executor, storage),
            )

            // One `UsbManager` instance is shared by the analytics wrapper, every `Reader.create`
            // call and every `PairingManager`.
            val usbManager = UsbManager.create(context)

            // Receives the user config state together with the `wiredDirectPair` flag. USB
            // analytics is started right away, before any readers manager exists.
            UsbFeatureManager.onUserConfigReady(context, userConfig, wiredDirectPair)
            UsbManagerAnalytics.create(usbManager, analytics).start()

            val offlineReaderValidator = OfflineReaderValidator.create(
                transactionsManager.offlinePaymentManager,
                storage,
                offlineConfigurationStorage,
                merchantConfig,
                transactionsManager.paymentConfigurationManager,
                platform,
            )

            // Takes three factories. One builds a `Reader` per tag and info, one builds a
            // `CardReaderStateObserver` per tag, info and reader, and one builds a
            // `PairingManager` from its single argument. Each call of the observer factory creates
            // a fresh `ReaderUpdateAnalyticsReporter` bound to that reader.
            val readersManager = ReadersManagerImpl(
                stateManagers,
                transactionsManager,
                availableReadersHolder,
                touchV1Manager.accessibilityManager,
                storage.readers,
                { tag, info -> Reader.create(context, touchV1Manager, touchV2Manager, bluetooth, tag, info, userConfig, usbManager, transactionsManager) },
                { tag, info, reader ->
                    CardReaderStateObserver.create(
                        tag,
                        info,
                        reader,
                        storage.readers,
                        translations,
                        ReaderUpdateAnalyticsReporter(analytics, context, reader),
                        executor,
                        transactionsManager,
                    )
                },
                {
                    // Each call creates a new `PairingManager`. Apart from the argument, every
                    // call gets the same analytics, keys, bluetooth, user config, executor,
                    // checker, USB manager and transactions manager.
                    PairingManager.create(
                        context,
                        it,
                        analytics,
                        storage.encryptionKeys,
                        bluetooth,
                        userConfig,
                        executor,
                        connectionAvailabilityChecker,
                        usbManager,
                        transactionsManager,
                    )
                },
                userConfig,
                executor,
                offlineReaderValidator,
            )

            // The touch managers were needed to build `readersManager`, since it uses their
            // accessibility manager and reader creation. For that reason the finished manager can
            // only be injected into them afterwards.
            touchV1Manager.inject(readersManager, transactionsManager)

            touchV2Manager.inject(readersManager, transactionsManager)

            // Gives the checker the manager's state as a flow on the shared executor. This can
            // only happen once `readersManager` exists, and only when the checker was created.
            connectionAvailabilityChecker?.onReadersManagerStateReady(readersManager.state.asFlow(executor))

            return readersManager
        }
    }
}
