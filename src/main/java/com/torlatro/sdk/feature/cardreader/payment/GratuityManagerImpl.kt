/*
 * Drives the tip step of card transactions by reacting to each registered reader's state changes.
 * GratuityManagerImpl keeps one ReaderStateObserver per tag. register creates and stores the
 * observer while holding the lock, then subscribes it to the reader's state on the events loop
 * after releasing the lock. forget removes the observer and unsubscribes it. Each observer turns
 * transaction-started, gratuity-provided, error-display, cancel and completion states into reader
 * commands: pass the transaction on, ask for an in-app tip, send a reader gratuity command, fail
 * or cancel. A delayed retry after an error message runs under a per-tag task name, which
 * completion and unregister cancel.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.tipping.core.GratuityCurrencyExponent
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle
import java.util.concurrent.TimeUnit

internal class GratuityManagerImpl(
    private val gratuityValidator: CardGratuityValidator,
    private val offlineTransactionValidator: OfflineTransactionValidator,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : GratuityManager {

    /**
     * Maps each tag to its observer, and only synchronized(this) blocks touch it.
     */
    private val observers = linkedMapOf<String, ReaderStateObserver>()

    /**
     * Removal happens under the lock, but unregister runs after the lock is released. An unknown
     * tag yields null, so nothing is unregistered.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            // A duplicate tag throws before any observer is built, so the observer already stored
            // for that tag stays subscribed.
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")

            ReaderStateObserver(tag, reader, gratuityValidator, offlineTransactionValidator, eventsLoop, translations).also {
                observers[tag] = it
            }
        }.register()
    }

    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val gratuityValidator: CardGratuityValidator,
        private val offlineTransactionValidator: OfflineTransactionValidator,
        private val eventsLoop: EventsLoop,
        private val translations: Translations
    ) {
        /**
         * Gives each tag its own events-loop task name, so cancel and schedule touch only this
         * reader's pending retry; tag "A" gives "GRATUITY_MANAGER_A".
         */
        private val messageTaskTag = "$GRATUITY_TASK_PREFIX$tag"

        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Runs on the events loop passed to addObserver in register. Any state not listed
                // here is ignored.
                when (state) {
                    is TransactionReaderStates.TransactionStarted -> onTransactionStarted(state)
                    is GratuityManager.State.GratuityProvided -> onGratuityProvided(state)
                    is GratuityManager.State.ShowingError -> onShowingError(state)
                    is GratuityManager.State.CancelGratuityRequested -> onCancelGratuityRequested(state)
                    is TransactionReaderStates.Completed -> onTransactionCompleted()
                    is GratuityManager.State.TippingAmountErrorReceived -> onTippingAmountErrorReceived(state)
                    else -> Unit
                }
            }
        }

        /**
         * Legacy capture command. If it is missing or has no commands, a Failed command is sent
         * and null is returned, so requestGratuity stops. Otherwise the first command's builder
         * gets the timeout and the transaction amount.
         */
        private fun buildGratuityCommand(
            configuration: ReaderConfiguration,
            transaction: TransactionInfo
        ): ParametrisedCommand.Builder? {
            val key = "CAPTURE_GRATUITY"
            val command = configuration.namedCommands[key]
            return if (command == null || command.commands.isEmpty()) {
                reader.command(GratuityManager.Command.Failed(
                    transaction.id, TransactionFailureReason.NoCaptureGratuityCommand(translations)))
                null
            } else {
                (command.commands[0] as ParametrisedCommand).builder().apply {
                    param("TIMEOUT", GRATUITY_REQUEST_TIMEOUT_SEC)
                    param("AMOUNT", NumericSequence.of(transaction.amount()))
                }
            }
        }

        /**
         * When the V2 command is missing, this returns null without sending Failed, so
         * requestGratuity falls back to the legacy buildGratuityCommand.
         */
        private fun buildGratuityCommandV2(
            configuration: ReaderConfiguration,
            transaction: TransactionInfo,
            gratuityConfig: PaymentConfiguration.Gratuity
        ): ParametrisedCommand.Builder? {
            val command = configuration.namedCommands["CAPTURE_GRATUITY_V2"]
            return if (command == null || command.commands.isEmpty()) {
                null
            } else {
                val apiStyle = gratuityConfig.apiStyle ?: return null
                (command.commands[0] as ParametrisedCommand).builder().apply {
                    param("TIMEOUT", GRATUITY_REQUEST_TIMEOUT_SEC)
                    param("AMOUNT", NumericSequence.of(transaction.amount()))
                    param("GRATUITY_TYPE", apiStyle.hexCode)
                    // The exponent code follows allowCents on the API style.
                    param(
                        "CURRENCY_EXPONENT",
                        if (apiStyle.allowCents) GratuityCurrencyExponent.CentsAllowed.hexCode else GratuityCurrencyExponent.CentsNotAllowed.hexCode
                    )
                }
            }
        }

        /**
         * Used only for the DatecsV3 model. A missing INIT_GRATUITY_V3 command sends Failed, while
         * a null apiStyle returns null quietly.
         */
        private fun buildInitGratuityV3Command(
            readerConfig: ReaderConfiguration,
            txInfo: TransactionInfo,
            gratuityConfig: PaymentConfiguration.Gratuity
        ): ParametrisedCommand.Builder? {
            val command = readerConfig.namedCommands["INIT_GRATUITY_V3"]
            return if (command == null || command.commands.isEmpty()) {
                reader.command(
                    GratuityManager.Command.Failed(txInfo.id, TransactionFailureReason.NoInitGratuityV3Command(translations))
                )
                null
            } else {
                val style = gratuityConfig.apiStyle ?: return null
                (command.commands[0] as ParametrisedCommand).builder().apply {
                    param("GRATUITY_TYPE", style.hexCode)
                    param("AMOUNT", NumericSequence.of(txInfo.amount()))
                    param("TIMEOUT", GRATUITY_REQUEST_TIMEOUT_SEC)
                    param("MAX_PERCENTAGE", gratuityConfig.maxPercentage)
                    param(
                        "CURRENCY_EXPONENT",
                        if (style.allowCents)
                            GratuityCurrencyExponent.CentsAllowed.hexCode else GratuityCurrencyExponent.CentsNotAllowed.hexCode
                    )

                    // Empty percent options fall back to the first available percent style
                    val options = kotlin.run {
                        when {
                            // A Percent style whose options list is non-null but empty borrows the
                            // options of the first Percent entry in availableStyles. A null
                            // options list falls to the next branch, and non-Percent styles give
                            // no options.
                            style is GratuityRequestType.Percent && style.options?.isEmpty() == true ->
                                gratuityConfig.availableStyles
                                    .firstOrNull { it is GratuityRequestType.Percent } as? GratuityRequestType.Percent
                            style is GratuityRequestType.Percent -> style
                            else -> null
                        }?.options
                    }

                    // Exactly three OPTION params are always set. Each present option is clamped
                    // to 1..100 and each missing one is sent as -1; options [0, 150] give
                    // OPTION_1=1, OPTION_2=100, OPTION_3=-1.
                    for (i in 1..3) {
                        param(
                            "OPTION_$i",
                            kotlin.run {
                                options
                                    ?.getOrNull(i - 1)
                                    ?.coerceIn(1, 100)
                            } ?: -1
                        )
                    }
                }
            }
        }

        /**
         * GratuityCanceledByReader is used only when the tip is still Requested and the reader
         * uses in-app tipping. Every other case counts as CanceledByUser.
         */
        private fun onCancelGratuityRequested(readerState: GratuityManager.State.CancelGratuityRequested) {
            val reason = if (readerState.transaction.gratuity() is GratuityInfo.Requested && readerState.info.capabilities.useInAppTipping) {
                TransactionFailureReason.GratuityCanceledByReader(translations)
            } else {
                TransactionFailureReason.CanceledByUser(translations)
            }
            reader.command(GratuityManager.Command.CancelGratuity(readerState.transaction.id, reason))
        }

        /**
         * Statuses are checked in order: Timeout and GeneralError fail the transaction, Canceled
         * is handled by request type, and anything else goes to the validator.
         */
        private fun onGratuityProvided(readerState: GratuityManager.State.GratuityProvided) {
            if (readerState.status == GratuityManager.GratuityStatus.Timeout) {
                val reason = TransactionFailureReason.GratuityTimeout(translations)
                reader.command(GratuityManager.Command.Failed(readerState.transaction.id, reason))
                return
            }

            if (readerState.status == GratuityManager.GratuityStatus.GeneralError) {
                val reason = TransactionFailureReason.GratuityError(translations)
                reader.command(GratuityManager.Command.Failed(readerState.transaction.id, reason))
                return
            }

            if (readerState.status == GratuityManager.GratuityStatus.Canceled) {
                // On Extra and Percent the payment proceeds with a zero tip and the same amount,
                // Total fails the transaction, and other request types send nothing.
                when (readerState.requestType) {
                    is GratuityRequestType.Extra -> reader.command(
                        GratuityManager.Command.SetGratuityValue(
                            readerState.transaction.mutate(
                                readerState.transaction.amount(),
                                GratuityInfo.Value(0L)
                            )
                        )
                    )
                    is GratuityRequestType.Total -> reader.command(
                        GratuityManager.Command.Failed(
                            readerState.transaction.id,
                            TransactionFailureReason.GratuityCanceledByReader(translations)
                        )
                    )
                    is GratuityRequestType.Percent -> {
                        val amount = readerState.transaction.amount()
                        val transactionCopy =
                            readerState.transaction.mutate(amount, GratuityInfo.Value(0L))
                        reader.command(GratuityManager.Command.SetGratuityValue(transactionCopy))
                    }
                    else -> Unit
                }
                return
            }

            // The validator result becomes the reader command, either accepting the value or
            // reporting an error, with the request type passed along.
            val validationResult = gratuityValidator.validateGratuity(
                readerState.transaction, readerState.gratuity, readerState.info.model)
            reader.command(validationResult.toReaderCommand(readerState.requestType, translations))
        }

        /**
         * Cancelling first leaves at most one pending retry per tag. After 3 seconds the gratuity
         * is requested again with the info, configuration and transaction carried by this state.
         */
        private fun onShowingError(readerState: GratuityManager.State.ShowingError) {
            eventsLoop.cancel(messageTaskTag)
            eventsLoop.schedule(messageTaskTag, ERROR_MESSAGE_TIMEOUT_SEC, TimeUnit.SECONDS) {
                requestGratuity(readerState.info,
                    readerState.configuration, readerState.transaction)
            }
        }

        /**
         * Only TooLow and TooHigh produce a ShowAmountError. The title is translated with the
         * Account locale, while GratuityValueError translates its own text with the Device locale.
         */
        private fun onTippingAmountErrorReceived(state: GratuityManager.State.TippingAmountErrorReceived) {
            val error = state.error

            if (error is TippingEventTagError.TooLow) {
                val command = GratuityManager.Command.ShowAmountError(
                    state.transaction.id,
                    translations.translate(Translations.LocaleSource.Account, R.string.gratuity_under_limit_title),
                    GratuityValueError.TooLow(translations,
                        state.transaction.amount()), ReaderPrompt.AmountTooLow)
                reader.command(command)
            } else if (error is TippingEventTagError.TooHigh) {
                val command = GratuityManager.Command.ShowAmountError(
                    state.transaction.id,
                    translations.translate(Translations.LocaleSource.Account, R.string.gratuity_over_limit_title),
                    GratuityValueError.TooHigh(
                        translations, when (state.style) {
                            is TippingEventTagStyle.Total -> R.string.gratuity_total_over_limit_body
                            is TippingEventTagStyle.Extra -> R.string.gratuity_extra_over_limit_body
                            is TippingEventTagStyle.Percent -> R.string.gratuity_percent_over_limit_body
                            else -> throw AssertionError("Gratuity request type expected")
                        },
                        state.transaction.amount()),
                    ReaderPrompt.AmountTooHigh)
                reader.command(command)
            }
        }

        /**
         * Completion drops any pending error-retry, so no gratuity request fires after the
         * transaction finishes.
         */
        private fun onTransactionCompleted() {
            eventsLoop.cancel(messageTaskTag)
        }

        /**
         * Checks run in order: the offline prerequisites (which may cancel), a transaction with no
         * tip requested (passed on unchanged), in-app tipping when the reader supports it and an
         * enabled config matches its model, and a reader without gratuity support (passed on
         * unchanged). Only then is the reader asked for a tip.
         */
        private fun onTransactionStarted(readerState: TransactionReaderStates.TransactionStarted) {
            if (readerState.transaction.processingMode() == ProcessingMode.OFFLINE) {
                val result = offlineTransactionValidator.checkPrerequisites(readerState.transaction,
                        readerState.info.model, readerState.configuration, true)
                if (result is OfflineTransactionValidationResult.Failed) {
                    reader.command(TransactionReaderCommands.Cancel(
                        readerState.transaction.id, result.reason, false))
                    return
                }
            }
            if (readerState.transaction.gratuity() !is GratuityInfo.Requested) {
                reader.command(GratuityManager.Command.SetGratuityValue(readerState.transaction))
                return
            }

            // Picks the first config for this reader model; null entries never match because of
            // the safe call.
            val config = readerState.transaction.paymentConfiguration.gratuityConfigs
                .firstOrNull { it?.readerModel == readerState.info.model }

            if (readerState.info.capabilities.useInAppTipping && config != null && config.isEnabled) {
                reader.command(
                    GratuityManager.Command.RequestInAppGratuity(
                        readerState.transaction,
                        config.settingStyle,
                        config.maxPercentage,
                        config.settingStyle.allowCents
                    )
                )
                return
            }

            if (!readerState.info.capabilities.hasGratuitySupport) {
                reader.command(GratuityManager.Command.SetGratuityValue(readerState.transaction))
                return
            }

            requestGratuity(readerState.info, readerState.configuration, readerState.transaction)
        }

        /**
         * With no config for the model or no apiStyle, the tip is marked NotRequested and the
         * transaction is passed on. Otherwise a command builder is chosen and RequestGratuity is
         * sent. If no builder can be made, nothing more is sent here, apart from any Failed the
         * builders issued.
         */
        private fun requestGratuity(readerInfo: CardReaderInfo,
            configuration: ReaderConfiguration,
            transaction: TransactionInfo
        ) {
            val gratuityConfig = transaction.paymentConfiguration.gratuityConfigs
                .find { it?.readerModel == readerInfo.model }
            val apiStyle = gratuityConfig?.apiStyle
            if (gratuityConfig == null || apiStyle == null) {
                reader.command(GratuityManager.Command.SetGratuityValue(
                    transaction.mutate(transaction.amount(), GratuityInfo.NotRequested)
                ))
                return
            }

            val commandBuilder = when {
                // DatecsV3 uses only the V3 init command. Other models try V2 first and then the
                // legacy command. A null apiStyle cannot reach the builders, since it was rejected
                // above.
                readerInfo.model == ReaderModel.DatecsV3 -> buildInitGratuityV3Command(configuration, transaction, gratuityConfig) ?: return
                else -> buildGratuityCommandV2(configuration, transaction, gratuityConfig)
                    ?: buildGratuityCommand(configuration, transaction) ?: return
            }

            reader.command(GratuityManager.Command.RequestGratuity(
                    transaction,
                    apiStyle,
                    gratuityConfig.maxPercentage,
                    apiStyle.allowCents,
                    commandBuilder)
            )
        }

        /**
         * State callbacks are delivered through the events loop, so the handlers run there rather
         * than on the caller's thread.
         */
        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Also cancels any pending error-retry, so a removed observer never re-requests a
         * gratuity.
         */
        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            eventsLoop.cancel(messageTaskTag)
        }
    }
}
