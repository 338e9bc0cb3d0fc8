/*
 * Assembles the card-reader transaction subsystem and defines the actions and states it exposes.
 * The companion's create builds storages, reporters, validators and an offline payment manager. It
 * then picks one of two sets of reader state managers, depending on whether the merchant config is
 * the simplified kind, and hands everything to TransactionsManagerImpl. Every collaborator that
 * takes an events loop gets the same lazily created sequential transactions loop, except
 * CalendarFactory, so their work runs one item at a time. Callers drive the manager through action
 * with ScheduleTransaction, ScheduleOrderTransaction or TransactionFinished, and observe state,
 * which is either Empty or HasTransaction with active and finished lists.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.content.Context

import androidx.work.WorkManager

import com.torlatro.sdk.LocationAddress
import com.torlatro.sdk.PaymentIntent
import com.torlatro.sdk.SoftDescriptor
import com.torlatro.sdk.TotalAmounts
import com.torlatro.sdk.TransactionMetadata
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.auth.merchant.MerchantProviderSimplifiedConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineCustomLimitsStorage
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManagerDeserializerImpl
import com.torlatro.sdk.feature.cardreader.payment.configuration.TippingSettingsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.PayPalTransactionValidator
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalOfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.paypal.payPalReaderStateManagers
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcher
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionFinishedReporter
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.io.File
import java.util.UUID

import kotlinx.coroutines.flow.StateFlow

import lib.android.paypal.com.magnessdk.MagnesSDK

/**
 * The loop is created only on the first read of TransactionsManager.eventsLoop. It is a single
 * sequential loop named "transactions" at Thread.MAX_PRIORITY (10), shared by the managers that
 * create builds.
 */
private val transactionsEventsLoop = lazy {
    val name = "transactions"
    val priority = Thread.MAX_PRIORITY
    EventsLoop.sequential(name, priority)
}

abstract class TransactionsManager {
    companion object {
        /**
         * These are bits for the features field of the schedule actions and are combined with or.
         * For example, FEATURE_TIPPING or FEATURE_INSTALMENTS gives 1 + 4 = 5, and 0L means no
         * features.
         */
        const val FEATURE_TIPPING = 1L shl 0
        const val FEATURE_INSTALMENTS = 1L shl 2
        const val FEATURE_LOGIN = 1L shl 3
        /**
         * Bit 32 gives 4294967296, which needs the Long shift; an Int shift of 1 by 32 wraps to 1
         * and would collide with FEATURE_TIPPING.
         */
        const val FEATURE_REPEAT_PAYMENTS = 1L shl 32

        /**
         * Delegates to the top-level lazy, so the loop exists only once something first uses it,
         * and every manager built by create shares this one loop.
         */
        internal val eventsLoop: EventsLoop by transactionsEventsLoop

        /**
         * Builds a fully wired TransactionsManagerImpl. Each call creates new storages, reporters
         * and managers but reuses the shared loop, so two calls yield two independent managers
         * that both use the same payment.config file and the same loop.
         */
        internal fun create(
            context: Context,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            locationInfo: LocationInfo,
            merchantConfig: MerchantConfig,
            analytics: Analytics,
            translations: Translations,
            readersProviderHolder: AvailableReadersProvider,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            transactionAccessibilityFactory: TransactionAccessibilityFactory,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            isUatMode: Boolean,
            encryptor: Encryptor,
            environment: Environment,
            datadogUtil: DatadogUtil
        ): TransactionsManager {

            // Passed only to the offline payment manager constructors below.
            val workManager = WorkManager.getInstance(context)

            // One reporter instance is shared by the transaction factory, the reader state
            // managers of either branch and the final managers. As a result, all their events go
            // through the same user config state and loop.
            val autoReportAnalyticsReporter = TransactionAnalyticsReporter.invoke(
                analytics,
                merchantConfig.userConfigState,
                eventsLoop
            )

            val storeAndForwardReporter = StoreAndForwardAnalyticsReporter(analytics)

            // The limit storages and the attestation are built once and given to whichever offline
            // manager is chosen below.
            val limitationsStorage = OfflineLimitationsStorage.create(context)
            val customLimitsStorage = OfflineCustomLimitsStorage.create(context)
            val platform = Platform
            val attestation = OfflineAttestation.create(context, platform, environment)

            // A merchant signed in with a connection token (simplified user config) pays with PayPal
            // orders: the PayPal offline store, validators and reader managers replace the legacy ones.
            val isPayPal = merchantConfig is MerchantProviderSimplifiedConfig
            // Only the PayPal branch gets a database built with the encryptor, the translations, a
            // smart offline fallback manager made from the merchant config, and datadogUtil. The
            // other branch takes a plain OfflinePaymentDatabase.
            val offlinePaymentManager = if (isPayPal) PayPalOfflinePaymentManager.create(
                workManager, merchantConfig, eventsLoop, PayPalOfflinePaymentDatabase.create(context, encryptor), limitationsStorage,
                customLimitsStorage, attestation, networkModule, platform, offlineConfigurationStorage, translations,
                storeAndForwardReporter, SmartOfflineFallbackManager.create(merchantConfig), datadogUtil
            ) else OfflinePaymentManager.create(
                workManager,
                merchantConfig,
                eventsLoop,
                OfflinePaymentDatabase.create(context),
                limitationsStorage,
                customLimitsStorage,
                attestation,
                networkModule,
                platform,
                offlineConfigurationStorage,
                storeAndForwardReporter
            )

            // Both validators follow the same isPayPal switch, so a PayPal merchant never gets
            // PaymentMethodValidatorImpl or the Torlatro gratuity validator.
            val paymentMethodValidator = if (isPayPal) PayPalTransactionValidator(translations, merchantConfig) else PaymentMethodValidatorImpl(translations)
            val onlyOnlineValidator = if (isPayPal) CardGratuityValidator.createPaypalValidator() else CardGratuityValidator.createTorlatroValidator()
            val tippingSettingStorage = TippingSettingsStorage.create(context)
            val paymentConfigurationReporter = PaymentConfigurationAnalyticsReporter.invoke(analytics)
            val paymentConfigurationDeserializer = PaymentConfigurationManagerDeserializerImpl()

            // The manager keeps its configuration in payment.config under the app's files
            // directory and also receives the offline payment manager. The same instance later
            // fills two TransactionsManagerImpl parameters.
            val paymentConfigurationManager = PaymentConfigurationManager.create(
                appInfo,
                platform,
                File(context.filesDir, "payment.config"),
                networkModule,
                merchantConfig.userConfigState,
                tippingSettingStorage,
                paymentConfigurationReporter,
                PaymentConfigurationDebugger.paymentConfigurationDebugger,
                offlinePaymentManager,
                offlineConfigurationStorage,
                paymentConfigurationDeserializer,
                isUatMode

            )

            // Used only by ReaderTransactionAuthorizer in the non-PayPal branch.
            val fastContactless = FastContactlessManager.create()
            val offlineTransactionValidator = OfflineTransactionValidator.create(
                translations,
                offlinePaymentManager,
                storeAndForwardReporter
            )

            // Each invocation builds a new Transaction for the given id and reference. It reads
            // paymentConfigurationManager.state at call time, not at creation, and gives every
            // transaction the same validators, reporter, translations and loop.
            val transactionFactory = { id: UUID, reference: TransactionReference ->
                Transaction.create(
                    id,
                    reference,
                    paymentConfigurationManager.state,
                    readersProviderHolder,
                    autoReportAnalyticsReporter,
                    readerConnectionAvailabilityChecker,
                    paymentMethodValidator,
                    offlineTransactionValidator,
                    onlyOnlineValidator,
                    translations,
                    eventsLoop
                )
            }

            // Unlike the other collaborators, the calendar factory runs on EventsLoop.background,
            // not on the transactions loop.
            val calendarFactory = CalendarFactory(
                merchantConfig.userConfigState,
                EventsLoop.background
            )

            val networkTimeoutFlagManager = NetworkTimeoutBetaFlagManager.create(
                merchantConfig.userConfigState,
                eventsLoop
            )

            // The choice below keys off the runtime type rather than isPayPal. A null result
            // selects the PayPal managers and casts the manager to PayPalOfflinePaymentManager,
            // which throws ClassCastException if the manager is neither type.
            val offlineManager = offlinePaymentManager as? OfflinePaymentManager

            // The PayPal branch builds its managers through payPalReaderStateManagers. The other
            // branch lists the Datecs initializer, the authorizer, the validator, the finished
            // reporter and the gratuity manager, with the authorizer and validator receiving the
            // offline manager and the network timeout flag manager.
            val readerStateManagers = if (offlineManager == null) payPalReaderStateManagers(
                networkModule, appInfo, platform, locationInfo, translations, TransactionsManager.eventsLoop, merchantConfig,
                autoReportAnalyticsReporter, calendarFactory, offlinePaymentManager as PayPalOfflinePaymentManager,
                onlyOnlineValidator, offlineTransactionValidator
            ) else listOf<ReaderStateManager>(
                DatecsTransactionsInitializer(
                    networkModule,
                    calendarFactory,
                    translations,
                    TransactionsManager.eventsLoop,
                    locationInfo
                ),
                ReaderTransactionAuthorizer(
                    networkModule,
                    appInfo,
                    platform,
                    locationInfo,
                    translations,
                    TransactionsManager.eventsLoop,
                    merchantConfig.userConfigState,
                    autoReportAnalyticsReporter,
                    fastContactless,
                    calendarFactory,
                    offlineManager,
                    networkTimeoutFlagManager
                ),
                ReaderTransactionValidator(
                    networkModule,
                    appInfo,
                    platform,
                    locationInfo,
                    merchantConfig.userConfigState,
                    translations,
                    TransactionsManager.eventsLoop,
                    autoReportAnalyticsReporter,
                    calendarFactory,
                    offlineManager,
                    networkTimeoutFlagManager
                ),
                DatecsTransactionFinishedReporter(
                    appInfo,
                    platform,
                    locationInfo,
                    TransactionsManager.eventsLoop,
                    autoReportAnalyticsReporter,
                    networkTimeoutFlagManager
                ),
                GratuityManagerImpl(
                    onlyOnlineValidator,
                    offlineTransactionValidator,
                    translations,
                    TransactionsManager.eventsLoop
                )
            )

            // Managers common to both merchant kinds come first, and the branch-specific ones are
            // appended with plus, which yields a new list. This combined list is what the
            // implementation receives.
            val stateManagers = listOf<ReaderStateManager>(
                ReaderTransactionSignatureCollector(
                    networkModule,
                    appInfo,
                    platform,
                    locationInfo,
                    translations,
                    TransactionsManager.eventsLoop
                ),
                ReaderTransactionPinEntranceAnalyticsReporter(
                    analytics,
                    TransactionsManager.eventsLoop
                ),
                ReaderTransactionOnlinePinEntranceAnalyticsReporter(
                    analytics,
                    TransactionsManager.eventsLoop
                ),
                ReaderTransactionSCAAnalyticsReporter(
                    analytics,
                    TransactionsManager.eventsLoop
                ),
                ReaderTransactionHerdAnalyticsReporter(
                    analytics,
                    TransactionsManager.eventsLoop
                ),
                ReaderTransactionTracesManager(TransactionsManager.eventsLoop),
                RemoveCardMessageManager(translations, TransactionsManager.eventsLoop),
                TransactionApprovedMessageManager(translations, TransactionsManager.eventsLoop),
                ThankYouMessageManager(translations, TransactionsManager.eventsLoop),
                PaymentCanceledMessageManager(translations, TransactionsManager.eventsLoop),
                InstallmentManagerImpl(translations, TransactionsManager.eventsLoop),
                TransactionPaymentMessagesManager(TransactionsManager.eventsLoop),
                DatecsDescriptorsFetcher(translations, TransactionsManager.eventsLoop),
                ReaderTransactionMonitor(TransactionsManager.eventsLoop)
            ) + readerStateManagers

            // Arguments are positional, so their order must match the TransactionsManagerImpl
            // constructor; paymentConfigurationManager is passed twice, once for each of two
            // parameters.
            return TransactionsManagerImpl(
                stateManagers,
                paymentConfigurationManager,
                offlinePaymentManager,
                paymentConfigurationManager,
                TransactionsManager.eventsLoop,
                transactionFactory,
                transactionAccessibilityFactory,
                {
                    // The lambda body runs on each invocation. It asks the Magnes SDK singleton to
                    // collect and submit device data for this context and returns the PayPal
                    // client metadata id from the result.
                    val magnessSdk = MagnesSDK.getInstance()
                    val result = magnessSdk.collectAndSubmit(context)
                    result.paypalClientMetaDataId
                }
            )
        }
    }

    /**
     * Current manager state, either Empty or HasTransaction.
     */
    abstract val state: com.torlatro.sdk.commons.state.State<TransactionsManager.State>
    abstract val stateManagers: List<ReaderStateManager>
    abstract val offlinePaymentManager: SharedOfflinePaymentManager
    internal abstract val paymentConfigurationManager: PaymentConfigurationManager
    internal abstract val paymentSettings: PaymentConfigurationManager
    /**
     * Transactions currently active, exposed as a flow that can be observed apart from state.
     */
    abstract val activeTransactions: StateFlow<List<Transaction>>

    sealed class Action {
        // Schedules a payment for a single amount. features is a bitmask of the FEATURE_ constants
        // and defaults to none.
        class ScheduleTransaction(
            val amount: Long,
            val reference: TransactionReference,
            val tippingConfiguration: InternalTippingConfiguration,
            val features: Long = 0L,
            val readerPaymentProperties: ReaderPaymentProperties,
            val processingMode: ProcessingMode
        ) : Action() {
            /**
             * Prints only the action kind, so logging an action never shows the amount, reference
             * or tipping details.
             */
            override fun toString(): String {
                return "ScheduleTransaction"
            }
        }

        // Order-based variant that carries total amounts and an authorization request id.
        // paymentIntent defaults to Capture, and the descriptor, address and metadata default to
        // null. offlineFallbackTimeout has no default, so every caller must supply it.
        class ScheduleOrderTransaction(
            val amounts: TotalAmounts,
            val reference: TransactionReference,
            val authorizationRequestId: UUID,
            val softDescriptor: SoftDescriptor? = null,
            val paymentIntent: PaymentIntent = PaymentIntent.Capture,
            val locationAddress: LocationAddress? = null,
            val tippingConfiguration: InternalTippingConfiguration,
            val features: Long = 0L,
            val readerPaymentProperties: ReaderPaymentProperties,
            val processingMode: ProcessingMode,
            val transactionMetadata: TransactionMetadata? = null,
            val offlineFallbackTimeout: Long
        ) : Action() {
            override fun toString(): String {
                return "ScheduleOrderTransaction"
            }
        }

        // Identifies the finished transaction by its UUID.
        class TransactionFinished(val id: UUID) : Action() {
            override fun toString(): String {
                return "TransactionFinished"
            }
        }
    }

    /**
     * Single entry point for all three actions.
     */
    abstract fun action(action: TransactionsManager.Action)

    sealed class State {
        // Singleton state with no transaction lists at all.
        object Empty : TransactionsManager.State() {
            override fun toString(): String {
                return "Empty"
            }
        }

        // Holds active and finished transactions as separate lists. Its toString hides their
        // contents.
        class HasTransaction(
            val active: List<Transaction>,
            val finished: List<Transaction>
        ) : TransactionsManager.State() {
            override fun toString(): String {
                return "HasTransaction"
            }
        }
    }
}
