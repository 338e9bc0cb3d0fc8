package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.publicName
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.transaction
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.CardPresent
import com.torlatro.sdk.feature.cardreader.payment.network.CompleteApiRequest
import com.torlatro.sdk.feature.cardreader.payment.network.Datecs
import com.torlatro.sdk.feature.cardreader.payment.network.DeclineReason
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiResponseCallback
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiResult
import com.torlatro.sdk.feature.cardreader.payment.network.OrderStatus
import com.torlatro.sdk.feature.cardreader.payment.network.PaymentOutcome
import com.torlatro.sdk.feature.cardreader.payment.network.PaymentResult
import com.torlatro.sdk.feature.cardreader.payment.network.PaymentSource
import com.torlatro.sdk.feature.cardreader.payment.network.toApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toJson
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackManager
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackPaymentRecord
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.util.Calendar

internal class PayPalReaderTransactionValidator(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val profile: State<UserConfig>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val reporter: TransactionAnalyticsReporter,
    private val calendarFactory: () -> Calendar,
    private val offlinePaymentManager: PayPalOfflinePaymentManager,
) : ReaderStateManager {
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(
        tag: String,
        model: ReaderModel,
        reader: Reader,
    ) {
        (
            synchronized(this) {
                observers[tag]?.let {
                    throw AssertionError("Reader with tag '$tag' already registered")
                }

                ReaderStateObserver(
                    tag = tag,
                    reader = reader,
                    networkModule = networkModule,
                    appInfo = appInfo,
                    platform = platform,
                    locationInfo = locationInfo,
                    profile = profile,
                    translations = translations,
                    reporter = reporter,
                    calendarFactory = calendarFactory,
                    offlinePaymentManager = offlinePaymentManager,
                    smartOfflineFallbackManager = offlinePaymentManager.smartOfflineFallbackManager,
                ).also {
                    observers[tag] = it
                }
            }
        ).register(eventsLoop)
    }

    internal class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val profile: com.torlatro.sdk.commons.state.State<UserConfig>,
        private val translations: Translations,
        private val reporter: TransactionAnalyticsReporter,
        private val calendarFactory: () -> Calendar,
        private val offlinePaymentManager: PayPalOfflinePaymentManager,
        private val smartOfflineFallbackManager: SmartOfflineFallbackManager,
    ) {
        private var userConfig: UserConfig? = null
        private val logger = Log.payPalReaderTransactionValidator[tag]
        private val readerStateObserver =
            StateObserver<ReaderState> { readerState ->
                state.update { state ->
                    when (readerState) {
                        is TransactionValidatorState.Validating ->
                            reduce(
                                state,
                                readerState,
                            )

                        is TransactionValidatorState.Validated ->
                            reduce(
                                state,
                                readerState,
                            )

                        else -> state
                    }
                }
            }
        private val profileObserver =
            StateObserver<UserConfig> { userConfig ->
                this.userConfig = userConfig

                state.update {
                    State.UserConfigState(userConfig)
                }
            }
        private val state = MutableState.create<State>(State.UserConfigState(null))

        fun register(eventsLoop: EventsLoop) {
            profile.addObserver(profileObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            profile.removeObserver(profileObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        private fun reduce(
            current: State,
            readerState: TransactionValidatorState.Validating,
        ): State {
            if (readerState.isDetachedFromReader) return current
            if (!current.active) {
                val reason =
                    if (readerState.transaction.isCanceled) {
                        TransactionFailureReason.CanceledByReader(translations)
                    } else {
                        TransactionFailureReason.AuthRequired(translations)
                    }
                reader.command(
                    TransactionValidatorStateReaderCommand.Failed(
                        id = readerState.transaction.id,
                        reason = reason,
                    ),
                )
                return current
            }
            val serviceInteractionStartTime = System.currentTimeMillis()
            createCompleteRequest(
                transactionConfig = readerState.transactionConfig,
                transactionInfo = readerState.transaction,
                readerResponse = readerState.response,
                cachedOrderApiData = readerState.cachedOrderApiData,
            ) { result ->
                when (result) {
                    is OrderApiResult.Failed -> {
                        logger.d("[CompleteContact] OrderApiResult.Failed ${result.reason}")
                        val endServiceInteractionTime = System.currentTimeMillis()
                        val duration =
                            endServiceInteractionTime -
                                serviceInteractionStartTime
                        smartOfflineFallbackManager
                            .registerServiceInteraction(
                                SmartOfflineFallbackPaymentRecord(
                                    endTime =
                                    endServiceInteractionTime,
                                    duration = duration,
                                    isOffline = false,
                                    result =
                                    SmartOfflineFallbackPaymentRecord.Result.Failure(result.reason),
                                ),
                            )
                        reader.command(
                            TransactionValidatorStateReaderCommand.Failed(
                                id = readerState.transaction.id,
                                reason =
                                result.reason.toOnlineTransactionFailureReason(
                                    translations,
                                    result.traceId,
                                    logger,
                                ),
                            ),
                        )
                    }

                    is OrderApiResult.Success -> {
                        logger.d("[CompleteContact] Validator OrderApiResult.Success")
                        val response = result.payload
                        val paymentResult = response.paymentResult

                        val endServiceInteractionTime = System.currentTimeMillis()
                        val duration =
                            endServiceInteractionTime -
                                serviceInteractionStartTime
                        smartOfflineFallbackManager
                            .registerServiceInteraction(
                                SmartOfflineFallbackPaymentRecord(
                                    endTime =
                                    endServiceInteractionTime,
                                    duration = duration,
                                    isOffline = false,
                                    result =
                                    SmartOfflineFallbackPaymentRecord.Result.Success,
                                ),
                            )

                        // Other, non-null outcomes are left unhandled
                        when (paymentResult?.outcome) {
                            PaymentOutcome.APPROVED.value ->
                                reader.command(
                                    TransactionValidatorStateReaderCommand.SetValidated(
                                        id = readerState.transaction.id,
                                        payload =
                                        paymentResult!!.toApprovedPayload(
                                            status = OrderStatus.ACCEPTED.value,
                                            purchaseUnit = response.purchaseUnit,
                                        ),
                                    ),
                                )

                            PaymentOutcome.DECLINED.value ->
                                onDeclinedPayload(
                                    declinedPayload = paymentResult!!,
                                    transaction = readerState.transaction,
                                )

                            null ->
                                reader.command(
                                    TransactionValidatorStateReaderCommand.Failed(
                                        id = readerState.transaction.id,
                                        reason = TransactionFailureReason.UnsupportedConversation(translations),
                                    ),
                                )
                        }
                    }
                }
            }
            return current
        }

        private fun reduce(
            current: State,
            readerState: TransactionValidatorState.Validated,
        ): State {
            // Tells the reader that the transaction has been approved
            reader.command(
                TransactionReaderCommands.Approved(
                    id = readerState.transaction.id,
                    payload = readerState.payload,
                ),
            )

            return current
        }

        private fun onDeclinedPayload(
            declinedPayload: PaymentResult,
            transaction: TransactionInfo,
        ) {
            val declineReason = declinedPayload.declineReason

            val failureReason =
                TransactionFailureReason.DeclinedByBackend(
                    declineReason =
                    declineReason
                        ?: DeclineReason.GENERAL_DECLINE.value,
                )

            if (declineReason == DeclineReason.TRANSACTION_TIMEOUT.value &&
                transaction.restartOnTimeout
            ) {
                reader.command(
                    TransactionValidatorStateReaderCommand.Restart(
                        transaction = transaction,
                        failureReason = failureReason,
                    ),
                )
            } else {
                when (declineReason) {
                    DeclineReason.SCA_CHALLENGE.value,
                    DeclineReason.CONTACTLESS_TOO_MANY_CONSECUTIVE_TX.value,
                    -> {
                        reader.command(
                            TransactionValidatorStateReaderCommand.Restart(
                                transaction = transaction.mutate(CardEntryStatus.ScaChallenge),
                                failureReason = failureReason,
                            ),
                        )
                    }

                    else -> {
                        reader.command(
                            TransactionValidatorStateReaderCommand.Failed(
                                id = transaction.id,
                                reason = failureReason,
                            ),
                        )
                    }
                }
            }
        }

        private fun createCompleteRequest(
            transactionConfig: TransactionConfig,
            transactionInfo: TransactionInfo,
            readerResponse: List<ByteArray>,
            cachedOrderApiData: CachedOrderApiData? = null,
            callback: (OrderApiResult) -> Unit,
        ) {
            when (cachedOrderApiData) {
                is CachedOrderApiData.ContactFlow -> {
                    // Contact

                    val datecs =
                        Datecs(
                            deviceDescriptor = transactionConfig.descriptors.orEmpty(),
                            mainEvent = readerResponse,
                        )

                    val cardPresent =
                        CardPresent(
                            false,
                            datecs = datecs,
                        )

                    val paymentSource = PaymentSource(cardPresent)

                    val request =
                        CompleteApiRequest(
                            pendingOrderId = cachedOrderApiData.pendingOrderId,
                            paymentSource = paymentSource,
                        )

                    val requestString = request.toJson()

                    logger.d("[CompleteContact] App -> Backend $requestString")

                    transactionConfig.networkClient.requestWithNewUrl(
                        url = cachedOrderApiData.completeContactUrl,
                        json = requestString,
                        headers = emptyMap(),
                        callback = OrderApiResponseCallback(logger, callback),
                    )
                }

                else -> {
                    callback(
                        OrderApiResult.Failed(
                            reason = OrderApiFailureReason.ParsingError,
                        ),
                    )
                }
            }
        }

        internal sealed class State(
            val active: Boolean,
            val userName: String?,
        ) {
            class UserConfigState(userConfig: UserConfig?) :
                State(
                    active = userConfig != null,
                    userName = userConfig?.publicName(),
                )
        }
    }
}

internal val Log.Companion.payPalReaderTransactionValidator by lazy {
    Log.transaction["PayPalReaderTransactionValidator"]
}
