package com.torlatro.sdk.feature.cardreader.ui

import android.content.Context
import android.os.PowerManager

import androidx.fragment.app.Fragment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.error.TorlatroApiError
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflineAvailabilityValidator
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetOfflinePaymentLimitsResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetOfflinePaymentsResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetTotalStoredAmountResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ObserveOfflineEventResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.VerifyOfflinePaymentReadinessResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.VerifyOfflinePaymentSupportResult
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward.PayPalForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import com.torlatro.sdk.feature.cardreader.readers.headless.CardReaderHeadlessPlugin
import com.torlatro.sdk.feature.cardreader.readers.headless.HeadlessDiscoveryAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.offline.OfflineReaderValidator
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationFactory
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.UnpairedConnectedReadersRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.createUnpairedConnectedReadersRepository
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.applink.isActionValid
import com.torlatro.sdk.feature.cardreader.ui.applink.toAppLinkReaderPairData
import com.torlatro.sdk.feature.cardreader.ui.devmode.payment.DevModeCardPaymentActivity
import com.torlatro.sdk.feature.cardreader.ui.devmode.refund.DevModeCardRefundActivity
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentActivity
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity
import com.torlatro.sdk.feature.cardreader.ui.readers.TouchReaderInfoSettings
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundsActivity
import com.torlatro.sdk.feature.cardreader.ui.settings.TerminalTippingSettingsFragment
import com.torlatro.sdk.feature.cardreader.ui.settings.TippingSettingsFragment
import com.torlatro.sdk.feature.cardreader.ui.settings.v3.V3TippingSettingsFragment
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.headless.HeadlessPlugin
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroApiResult
import com.torlatro.sdk.ui.TorlatroResult

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Volatile, so a value set on one thread is seen when other threads read it through instance. It
 * stays null until set.
 */
@Volatile
internal var delegate: CardReaderFeatureImpl? = null

internal interface CardReaderFeature {

    val bluetooth: Bluetooth

    val barcodeScannerManager: BarcodeScannerManager

    val offlineReaderValidator: OfflineReaderValidator

    val readersManagerState: State<ReadersManager.State>

    val transactionsManager: TransactionsManager

    val refundsManager: RefundsManager

    val pairingManager: PairingManager

    val unpairedConnectedReadersRepository: UnpairedConnectedReadersRepository

    val headlessDiscoveryAnalytics: HeadlessDiscoveryAnalyticsReporter

    val userModule: UserModule

    val paymentsAccessibilityManager: PaymentsAccessibilityManager

    val versionCode: Int

    val versionName: String

    /**
     * Entry point for the feature. Every forwarding getter below throws
     * CardReaderFeatureNotInitializedException until initSdk has assigned delegate, so none of
     * them may be read before internalInit.
     */
    companion object Configuration : FeatureConf, CardReaderFeature, DevModeFeature {

        override val ID = "CardReaderPayments"

        override val barcodeScannerManager: BarcodeScannerManager
            get() = delegate?.barcodeScannerManager ?: throw CardReaderFeatureNotInitializedException()

        override val bluetooth: Bluetooth
            get() = delegate?.bluetooth ?: throw CardReaderFeatureNotInitializedException()

        override val offlineReaderValidator: OfflineReaderValidator
            get() = delegate?.offlineReaderValidator ?: throw CardReaderFeatureNotInitializedException()

        override val pairingManager: PairingManager
            get() = delegate?.pairingManager ?: throw CardReaderFeatureNotInitializedException()

        override val readersManagerState: State<ReadersManager.State>
            get() = delegate?.readersManagerState ?: throw CardReaderFeatureNotInitializedException()

        override val refundsManager: RefundsManager
            get() = delegate?.refundsManager ?: throw CardReaderFeatureNotInitializedException()

        override val transactionsManager: TransactionsManager
            get() = delegate?.transactionsManager ?: throw CardReaderFeatureNotInitializedException()

        override val unpairedConnectedReadersRepository: UnpairedConnectedReadersRepository
            get() = delegate?.unpairedConnectedReadersRepository ?: throw CardReaderFeatureNotInitializedException()

        override val headlessDiscoveryAnalytics: HeadlessDiscoveryAnalyticsReporter
            get() = delegate?.headlessDiscoveryAnalytics ?: throw CardReaderFeatureNotInitializedException()

        override val paymentsAccessibilityManager: PaymentsAccessibilityManager
            get() = delegate?.paymentsAccessibilityManager ?: throw CardReaderFeatureNotInitializedException()

        override val versionCode: Int
            get() = delegate?.versionCode ?: throw CardReaderFeatureNotInitializedException()

        override val versionName: String
            get() = delegate?.versionName ?: throw CardReaderFeatureNotInitializedException()

        private lateinit var powerManager: PowerManager

        /**
         * Needs both setup and internalInit to have run first: powerManager is only assigned in
         * initSdk, and the forwarding getters throw before then. A manager that is not a
         * PayPalOfflinePaymentManager is passed as null.
         */
        override fun getProvidedHeadlessPlugins(): List<HeadlessPlugin> =
            listOf(
                CardReaderHeadlessPlugin(
                    pairingManager = pairingManager,
                    connectedReadersRepository = unpairedConnectedReadersRepository,
                    transactionsManager = transactionsManager,
                    userConfig = userModule.userConfig,
                    offlinePaymentManager = transactionsManager.offlinePaymentManager as? PayPalOfflinePaymentManager,
                    datadogUtil = datadogUtil,
                    analyticsReporter = headlessDiscoveryAnalytics,
                    readerPowerManager = powerManager,
                )
            )

        /**
         * Only Transaction is handled here; every other action goes to the default implementation.
         */
        override suspend fun headless(action: Action): TorlatroResult =
            if (action is CardReaderAction.Transaction) {
                // The coroutine suspends until the refunds callback fires. Each callback resumes
                // exactly once, and a second resume of the same continuation would throw.
                suspendCancellableCoroutine { continuation ->
                    refundsManager.retrieveCardPayment(
                        action.referenceId,
                        retrieveTransactionCallbackBuilder(continuation)
                    )
                }
            } else super.headless(action)

        private fun retrieveTransactionCallbackBuilder(
            continuation: CancellableContinuation<TorlatroResult>
        ): RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> =
            object : RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
                override fun onSuccess(payload: CardPaymentPayload) {
                    continuation.resume(RetrieveResult.Completed(payload))
                }

                override fun onFailure(failureReason: RetrieveCardPaymentFailureReason) {
                    continuation.resume(RetrieveResult.Failed(failureReason))
                }
            }

        /**
         * Any Exception thrown while handling the action, including from the forwarding getters,
         * is turned into TorlatroApiError with FailureReason.Unknown instead of reaching the caller.
         */
        override fun headlessApi(action: Action): TorlatroApiResult = try {
            when (action) {
                is CardReaderAction.Offline.ObserveOfflineEvents -> {
                    // The safe cast yields null for any other manager type, which is reported as
                    // ActionInvalid rather than throwing ClassCastException.
                    val paymentManager = transactionsManager.offlinePaymentManager as? OfflinePaymentManager
                    if (paymentManager == null) {
                        TorlatroApiError(TorlatroSDKFailureReason.ActionInvalid)
                    } else {
                        ObserveOfflineEventResult.Completed(paymentManager.offlineEventFlow)
                    }
                }

                is CardReaderAction.Offline.VerifyOfflinePaymentSupport -> {
                    val offlineConfig = transactionsManager.paymentConfigurationManager.readerV3OfflineConfiguration
                    // Every result except Failed counts as supported, so a new success-like result
                    // type is reported as Completed(true).
                    when (val result = transactionsManager.offlinePaymentManager.checkAccountEligible(offlineConfig)) {
                        is OfflineAvailabilityValidator.ApiResult.Failed -> {
                            VerifyOfflinePaymentSupportResult.Failed(result.reason)
                        }

                        else -> {
                            VerifyOfflinePaymentSupportResult.Completed(
                                VerifyOfflinePaymentSupportResult.Payload(true),
                            )
                        }
                    }
                }

                is CardReaderAction.Offline.VerifyOfflinePaymentReadiness -> {
                    // The reader is checked first. The availability check for action.amount only
                    // runs when the reader passes, and the first failure is the one returned.
                    when (val result = offlineReaderValidator.isReaderSupported()) {
                        is OfflineReaderValidator.ApiResult.Failed -> {
                            VerifyOfflinePaymentReadinessResult.Failed(result.reason)
                        }

                        else -> {
                            val offlineConfig = transactionsManager.paymentConfigurationManager.readerV3OfflineConfiguration
                            when (val availableResult =
                                transactionsManager.offlinePaymentManager.checkAvailability(
                                    action.amount,
                                    offlineConfig,
                                )
                            ) {
                                is OfflineAvailabilityValidator.ApiResult.Failed -> {
                                    VerifyOfflinePaymentReadinessResult.Failed(availableResult.reason)
                                }

                                else -> {
                                    VerifyOfflinePaymentReadinessResult.Completed(
                                        VerifyOfflinePaymentReadinessResult.Payload(true),
                                    )
                                }
                            }
                        }
                    }
                }

                is CardReaderAction.Offline.GetOfflinePaymentLimits -> {
                    // Custom limits take precedence over the configured defaults. Failed is
                    // returned only when both are null.
                    val limits = transactionsManager.offlinePaymentManager.customLimits
                        ?: transactionsManager.paymentConfigurationManager.defaultOfflinePaymentLimits

                    if (limits != null) {
                        GetOfflinePaymentLimitsResult.Completed(limits)
                    } else {
                        GetOfflinePaymentLimitsResult.Failed(
                            OfflineCardFailureReason.OfflinePaymentLimitsNotAvailable(),
                        )
                    }
                }

                is CardReaderAction.Offline.GetTotalStoredAmount -> {
                    GetTotalStoredAmountResult.Completed(
                        GetTotalStoredAmountResult.Payload(transactionsManager.offlinePaymentManager.totalStoredAmount),
                    )
                }

                is CardReaderAction.Offline.GetOfflinePayments -> {
                    GetOfflinePaymentsResult.Completed(
                        transactionsManager.offlinePaymentManager.offlinePayments,
                    )
                }

                else -> {
                    TorlatroApiError(TorlatroSDKFailureReason.ActionNotFound)
                }
            }
        } catch (e: Exception) {
            TorlatroApiError(FailureReason.Unknown)
        }

        /**
         * Assigned in setup, not through delegate, so this is readable after setup even before
         * initialisation.
         */
        override lateinit var userModule: UserModule

        private lateinit var networkModule: NetworkModule

        private lateinit var encryptor: Encryptor

        private lateinit var datadogUtil: DatadogUtil

        /**
         * The wired direct pairing feature enabled or disabled. By default, it's enabled.
         */
        private var wiredDirectPair = true

        /**
         * Returns the companion so calls can be chained. It must be called before internalInit to
         * take effect.
         */
        fun setWiredDirectPair(enabled: Boolean) = this.apply {
            wiredDirectPair = enabled
        }

        private fun initSdk(
            context: Context,
            serviceProvider: ServiceProvider,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            locationInfoController: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            isDebug: Boolean,
            analyticsWhileRoaming: Boolean = false,
            config: ExternalConfig? = null,
            globalContext: TorlatroGlobalContext.Initializer,
            isUatMode: Boolean,
            environment: Environment
        ) {
            // Double-checked initialisation. The unlocked check skips the lock once initialised;
            // the check inside the lock stops a second thread from building a second graph. Later
            // calls return without applying their arguments.
            if (delegate != null) return
            synchronized(this) {
                if (delegate != null) return

                Build.detectHardwareFeatures(context)

                // Assigned before anything else that getProvidedHeadlessPlugins relies on, because
                // powerManager is lateinit and read there.
                powerManager = context.getSystemService(PowerManager::class.java)!!

                // This single Translations instance is shared by ReadersManager and
                // RefundsManager.
                val translations = Translations.create(context, merchantConfig.userConfigState)

                val bluetooth = Bluetooth.create(context)

                val barcodeScannerManager = BarcodeScannerManager.create()

                val offlineConfigurationStorage = OfflineConfigurationStorage.create(context)

                // Reads networkModule, encryptor and datadogUtil, which are lateinit and set only
                // in setup. Calling initSdk before setup fails with
                // UninitializedPropertyAccessException.
                val readersManager = ReadersManager.create(
                    context = context,
                    bluetooth = bluetooth,
                    networkModule = networkModule,
                    appInfo = appInfo,
                    merchantConfig = merchantConfig,
                    authStateProvider = authStateProvider,
                    analytics = analytics,
                    translations = translations,
                    locationInfo = locationInfoController,
                    offlineConfigurationStorage = offlineConfigurationStorage,
                    isUatMode = isUatMode,
                    wiredDirectPair = wiredDirectPair,
                    encryptor = encryptor,
                    environment = environment,
                    datadogUtil = datadogUtil
                )
                val updateNotificationManager = UpdateNotificationManager(
                    context = context,
                    readersManager = readersManager,
                    notificationFactory = NotificationFactory.create(context)
                )

                val refundsManager = RefundsManager.create(merchantConfig, networkModule, appInfo, locationInfoController, translations)

                val internalAnalyticsReporter = InternalAnalyticsReporter.create(analytics)

                val userConfigRepository = UserConfigRepository.create(merchantConfig.userConfigState)

                val connectedReadersRepository = createUnpairedConnectedReadersRepository(context)

                val headlessDiscoveryAnalyticsReporter = HeadlessDiscoveryAnalyticsReporter(analytics)

                // After this assignment the forwarding getters stop throwing. The global context
                // registrations below happen afterwards.
                delegate = CardReaderFeatureImpl(
                    translations = translations,
                    bluetooth = bluetooth,
                    transactionsManager = readersManager.transactionsManager,
                    barcodeScannerManager = barcodeScannerManager,
                    pairingManager = readersManager.pairingManager,
                    refundsManager = refundsManager,
                    analyticsReporter = internalAnalyticsReporter,
                    userConfigRepository = userConfigRepository,
                    userModule = userModule,
                    readersManager = readersManager,
                    notificationManager = updateNotificationManager,
                    locationInfoController = locationInfoController,
                    eventsLoop = EventsLoop.background,
                    appInfo = appInfo,
                    offlineReaderValidator = readersManager.offlineReaderValidator,
                    unpairedConnectedReadersRepository = connectedReadersRepository,
                    headlessDiscoveryAnalytics = headlessDiscoveryAnalyticsReporter,
                )

                // Each factory ignores both of its arguments and always hands back the single
                // instance already built here.
                readersManager.paymentAccessibilityManager.delegate.also {
                    globalContext.single(
                        KeyTag(
                            PaymentsAccessibilityDelegate::class.java
                        )
                    ) { _, _ -> it }
                }

                // paymentSettings is registered under the PaymentConfigurationManager key.
                readersManager.transactionsManager.paymentSettings.also {
                    globalContext.single(
                        KeyTag(
                            PaymentConfigurationManager::class.java
                        )
                    ) { _, _ -> it }
                }

                globalContext.single(
                    KeyTag(
                        UpdateNotificationManager::class.java
                    )
                ) { _, _ -> updateNotificationManager }

                networkModule.also {
                    globalContext.single(
                        KeyTag(
                            NetworkModule::class.java
                        )
                    ) { _, _ -> it }
                }

                // The PayPal branch is tested first, so a manager matching both types registers
                // only the PayPal keys. A manager of neither type registers nothing.
                when (val manager = readersManager.transactionsManager.offlinePaymentManager) {
                    is PayPalOfflinePaymentManager -> {
                        globalContext.single(KeyTag(PayPalOfflinePaymentManager::class.java)) { _, _ ->
                            manager
                        }
                        manager.forwardPaymentManager.also {
                            globalContext.single(KeyTag(PayPalForwardPaymentManager::class.java)) { _, _ ->
                                it
                            }
                        }
                    }

                    is OfflinePaymentManager -> {
                        globalContext.single(KeyTag(OfflinePaymentManager::class.java)) { _, _ ->
                            manager
                        }
                        manager.forwardPaymentManager.also {
                            globalContext.single(KeyTag(ForwardPaymentManager::class.java)) { _, _ ->
                                it
                            }
                        }
                    }
                }
            }
        }

        override fun internalInit(
            context: Context,
            serviceProvider: ServiceProvider,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            locationInfo: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            isDebug: Boolean,
            analyticsWhileRoaming: Boolean,
            config: ExternalConfig?,
            globalContext: TorlatroGlobalContext.Initializer,
            isUatMode: Boolean,
            environment: Environment
        ) {
            initSdk(
                context = context,
                serviceProvider = serviceProvider,
                merchantConfig = merchantConfig,
                authStateProvider = authStateProvider,
                locationInfoController = locationInfo,
                analytics = analytics,
                appInfo = appInfo,
                isDebug = isDebug,
                analyticsWhileRoaming = analyticsWhileRoaming,
                config = config,
                globalContext = globalContext,
                isUatMode = isUatMode,
                environment = environment
            )
        }

        /**
         * On either terminal build, Settings shows TouchReaderInfoSettings instead of the reader
         * list. Any action not handled here throws AssertionError.
         */
        override fun screen(action: Action): Fragment {
            return when (action) {
                is CardReaderAction.Settings -> {
                    if (Build.isTorlatroTerminal() || Build.isTorlatroTerminalV2()) {
                        TouchReaderInfoSettings()
                    } else {
                        CardReadersActivity()
                    }
                }

                is CardReaderAction.DirectPair -> {
                    val data = action.uri.toAppLinkReaderPairData()
                    // When the URI yields no pair data, the plain reader list opens instead of
                    // failing.
                    data?.let { CardReadersActivity.newInstance(it) } ?: CardReadersActivity()
                }

                is CardReaderAction.OfflinePayment,
                is CardReaderAction.Payment -> CardPaymentActivity()

                is CardReaderAction.Refund -> RefundsActivity()

                is CardReaderAction.TippingSettings -> {
                    // The tipping screen depends on the reader model. DatecsV1 and DatecsV2 share
                    // one fragment, and the touch and terminal models receive the model itself.
                    when (action.readerModel) {
                        ReaderModel.DatecsV1, ReaderModel.DatecsV2 -> {
                            TippingSettingsFragment.newInstance(
                                marketData = action.marketUri,
                                showRefundTipToggle = action.showRefundTipToggle
                            )
                        }

                        ReaderModel.DatecsV3 -> {
                            V3TippingSettingsFragment.newInstance(
                                marketData = action.marketUri,
                                showRefundTipToggle = action.showRefundTipToggle
                            )
                        }

                        ReaderModel.DatecsTouchV1, ReaderModel.DatecsTerminal2 -> {
                            TerminalTippingSettingsFragment.newInstance(
                                marketData = action.marketUri,
                                readerModel = action.readerModel
                            )
                        }

                        else -> {
                            // Reader models without a tipping screen throw, so a new model needs a
                            // branch here.
                            throw AssertionError("Invalid TippingSettings Action: $action")
                        }
                    }
                }

                else -> throw AssertionError("Action is not CardReaderAction: $action")
            }
        }

        /**
         * Only Settings, Payment and Refund have dev-mode screens. OfflinePayment, DirectPair and
         * the others throw AssertionError.
         */
        override fun devModeScreen(action: Action): Fragment {
            return when (action) {
                is CardReaderAction.Settings -> {
                    if (Build.isTorlatroTerminal() || Build.isTorlatroTerminalV2()) {
                        TouchReaderInfoSettings()
                    } else {
                        CardReadersActivity()
                    }
                }
                is CardReaderAction.Payment -> DevModeCardPaymentActivity()

                is CardReaderAction.Refund -> DevModeCardRefundActivity()

                else -> throw AssertionError("Action is not CardReaderAction: $action")
            }
        }

        override fun isActionValid(action: Action): Boolean {
            // Only DirectPair is validated, by its URI. Every other action is accepted here.
            return if (action is CardReaderAction.DirectPair) {
                action.uri.isActionValid()
            } else {
                true
            }
        }

        /**
         * Lists the prerequisites for each action. Anything unmatched has none.
         */
        override fun requirements(action: Action): List<Prerequisite> {
            return when (action) {
                is CardReaderAction.Settings -> mutableListOf<Prerequisite>().apply {
                    add(Prerequisite.Authentication.Granted(Scope.Payment))

                    // On either terminal build, Settings asks only for payment authentication and
                    // skips location and Bluetooth.
                    if (!Build.isTorlatroTerminal() && !Build.isTorlatroTerminalV2()) {
                        add(Prerequisite.Permission.Location)
                        add(Prerequisite.SystemFeature.Location)
                        add(Prerequisite.Permission.Bluetooth)
                    }
                }

                is CardReaderAction.Payment -> mutableListOf<Prerequisite>().apply {
                    add(Prerequisite.SystemFeature.Network)
                    add(Prerequisite.Authentication.Granted(Scope.Payment))
                    // Unlike Settings and DirectPair, Payment always requires location, even on
                    // terminal builds. Only Bluetooth is skipped there.
                    add(Prerequisite.Permission.Location)
                    add(Prerequisite.SystemFeature.Location)

                    if (!Build.isTorlatroTerminal() && !Build.isTorlatroTerminalV2()) {
                        add(Prerequisite.Permission.Bluetooth)
                    }
                }

                is CardReaderAction.OfflinePayment -> mutableListOf<Prerequisite>().apply {
                    // Offline payments use the offline-capable authentication grant instead of
                    // requiring Network unconditionally.
                    add(Prerequisite.Authentication.Granted(Scope.Payment, offlinePayment = true))
                    add(Prerequisite.Permission.Location)
                    add(Prerequisite.SystemFeature.Location)

                    if (!Build.isTorlatroTerminal() && !Build.isTorlatroTerminalV2()) {
                        add(Prerequisite.Permission.Bluetooth)
                    }

                    // Network is added only when the offline manager requires it for this
                    // processing mode and for whether a V3 offline configuration is present.
                    if (transactionsManager.offlinePaymentManager
                            .isNetworkPrerequisite(
                                processingMode = action.processingMode,
                                isOfflineConfigFound = transactionsManager.paymentConfigurationManager.isOfflineConfigFound
                            )
                    ) {
                        add(Prerequisite.SystemFeature.Network)
                    }
                }

                is CardReaderAction.DirectPair -> mutableListOf<Prerequisite>().apply {
                    add(Prerequisite.SystemFeature.Network)
                    add(Prerequisite.Authentication.Granted(Scope.Payment))

                    if (!Build.isTorlatroTerminal() && !Build.isTorlatroTerminalV2()) {
                        add(Prerequisite.Permission.Location)
                        add(Prerequisite.SystemFeature.Location)
                        add(Prerequisite.Permission.Bluetooth)
                    }
                }
                is CardReaderAction.Transaction -> mutableListOf<Prerequisite>().apply {
                    add(Prerequisite.SystemFeature.Network)
                    add(Prerequisite.Authentication.Granted(Scope.Payment))
                }
                is CardReaderAction.Refund ->
                    listOf(
                        Prerequisite.SystemFeature.Network,
                        Prerequisite.Authentication.Elevated(Scope.Refund),
                        Prerequisite.Permission.Location,
                        Prerequisite.SystemFeature.Location,
                    )
                is CardReaderAction.Offline ->
                    mutableListOf<Prerequisite>().apply {
                        add(
                            Prerequisite.Authentication.Granted(Scope.Payment, offlinePayment = true),
                        )
                    }
                else -> emptyList()
            }
        }

        /**
         * Dev mode requires nothing except for Settings.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> {
            return when (action) {
                is CardReaderAction.Settings -> mutableListOf<Prerequisite>().apply {
                    add(Prerequisite.Authentication.Granted(Scope.Payment))

                    if (!Build.isTorlatroTerminal() && !Build.isTorlatroTerminalV2()) {
                        add(Prerequisite.Permission.Location)
                        add(Prerequisite.SystemFeature.Location)
                        add(Prerequisite.Permission.Bluetooth)
                        // Dev-mode Settings also requires the Bluetooth system feature, which the
                        // regular Settings requirements do not include.
                        add(Prerequisite.SystemFeature.Bluetooth)
                    }
                }

                is CardReaderAction.Payment -> emptyList()
                is CardReaderAction.OfflinePayment -> emptyList()
                is CardReaderAction.Refund -> emptyList()
                else -> emptyList()
            }
        }

        /**
         * Must run before internalInit, because initSdk reads the four lateinit modules assigned
         * here. The register must be a ModuleStore.
         */
        override fun setup(register: Register) {
            val moduleStore =
                register as? ModuleStore
                    ?: throw IllegalStateException("Register is not implemented correctly.")
            // The `is` check rejects both a null result and a module of the wrong type. Modules
            // are fetched in order and the first missing one aborts, leaving earlier ones
            // assigned.
            val networkModule = moduleStore.fetch(NetworkModule::class.java)
            if (networkModule is NetworkModule) {
                this.networkModule = networkModule
            } else {
                throw IllegalStateException("No module found for: ${NetworkModule::class.java}")
            }

            val userModule = moduleStore.fetch(UserModule::class.java)
            if (userModule is UserModule) {
                this.userModule = userModule
            } else {
                throw IllegalStateException("No module found for: ${UserModule::class.java}")
            }

            val encryptorModule = moduleStore.fetch(Encryptor::class.java)
            if (encryptorModule is Encryptor) {
                this.encryptor = encryptorModule
            } else {
                throw IllegalStateException("No module found for: ${Encryptor::class.java}")
            }

            val datadogModule = moduleStore.fetch(DatadogUtil::class.java)
            if (datadogModule is DatadogUtil) {
                this.datadogUtil = datadogModule
            } else {
                throw IllegalStateException("No module found for: ${DatadogUtil::class.java}")
            }
        }

        /**
         * Both start and stop throw CardReaderFeatureNotInitializedException when called before
         * initialisation.
         */
        override fun start() {
            delegate?.start() ?: throw CardReaderFeatureNotInitializedException()
        }

        override fun stop() {
            delegate?.stop() ?: throw CardReaderFeatureNotInitializedException()
        }
    }
}
