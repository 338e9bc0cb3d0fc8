/*
 * Runs tip capture for card reader transactions by watching each registered reader's state stream
 * and answering with reader commands. The manager keeps one ReaderStateObserver per tag in a map
 * guarded by its own lock, and a tag can hold only one registration at a time until forget removes
 * it. On TransactionStarted an observer checks offline prerequisites, then asks for in-app
 * tipping, skips the tip, or builds an INIT_GRATUITY_V3 request through requestGratuity. Later
 * states for provided tips, errors, cancellations and amount errors become Failed,
 * SetGratuityValue, CancelGratuity or ShowAmountError commands. ShowingError schedules a delayed
 * retry on the events loop under a per-tag task name, which completion and unregister cancel.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.Gratuity
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.CardGratuityValidator
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionValidationResult
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionValidator
import com.torlatro.sdk.feature.cardreader.payment.PayPalOrderTxPurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.payment.gratuity
import com.torlatro.sdk.feature.cardreader.payment.processingMode
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.getFinalGratuityRequestType
import com.torlatro.sdk.feature.cardreader.payment.toReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.toTippingConfiguration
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

/**
 * Implements GratuityManager by creating one observer per reader and passing its four dependencies
 * unchanged to each observer.
 */
internal class PayPalGratuityManagerImpl(
    private val gratuityValidator: CardGratuityValidator,
    private val offlineTransactionValidator: OfflineTransactionValidator,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : GratuityManager {

    /**
     * Keyed by the caller's tag, and read or written only inside synchronized(this).
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    override fun forget(tag: String) {
        // Declared outside the lock so that the observer can be unregistered after the lock is
        // released.
        val observer: ReaderStateObserver?
        synchronized(this) {
            // An unknown tag yields null, so forgetting a tag twice or one never registered does
            // nothing.
            observer = observers.remove(tag)
        }
        // Removing the state observer and cancelling the pending retry happen outside the manager
        // lock, so reader and loop calls never run while other tags wait on it.
        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer: ReaderStateObserver
        synchronized(this) {
            // A duplicate tag throws before a new observer is built, so the existing observer
            // stays in place and subscribed.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            this.observers[tag] =
                ReaderStateObserver(
                    tag,
                    reader,
                    gratuityValidator,
                    offlineTransactionValidator,
                    eventsLoop,
                    translations
                ).also { observer = it }
        }
        // Subscription to the reader starts only after the map entry is stored and the lock is
        // released.
        observer.register()
    }


    /**
     * Holds one reader's subscription and its retry task. It is created unsubscribed and receives
     * states only between register and unregister.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val gratuityValidator: CardGratuityValidator,
        private val offlineTransactionValidator: OfflineTransactionValidator,
        private val eventsLoop: EventsLoop,
        private val translations: Translations
    ) {

        /**
         * Names this reader's retry task on the events loop, for example tag "A" gives
         * "GRATUITY_MANAGER_A". Registered tags are unique in the map, so one reader's cancel does
         * not touch another reader's task.
         */
        private val messageTaskTag = "GRATUITY_MANAGER_$tag"

        /**
         * Routes the six handled state types to their handlers. The when has no else branch, so
         * every other reader state is ignored.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionReaderStates.TransactionStarted -> onTransactionStarted(state)
                    is GratuityManager.State.GratuityProvided -> onGratuityProvided(state)
                    is GratuityManager.State.ShowingError -> onShowingError(state)
                    is GratuityManager.State.CancelGratuityRequested -> onCancelGratuityRequested(state)
                    is TransactionReaderStates.Completed -> onTransactionCompleted()
                    is GratuityManager.State.TippingAmountErrorReceived -> onTippingAmountErrorReceived(state)
                }
            }
        }

        /**
         * Looks up CAPTURE_GRATUITY and uses only its first command. A missing or empty entry
         * sends Failed for the transaction and returns null. The cast throws if that first command
         * is not a ParametrisedCommand.
         */
        private fun buildGratuityCommand(
            configuration: ReaderConfiguration,
            transaction: TransactionInfo,
        ): ParametrisedCommand.Builder? {
            val command = configuration.namedCommands["CAPTURE_GRATUITY"]
            if (command == null || command.commands.isEmpty()) {
                reader.command(
                    GratuityManager.Command.Failed(
                        transaction.id,
                        TransactionFailureReason.NoCaptureGratuityCommand(translations)
                    )
                )
                return null
            }
            val captureCommand = command.commands[0]
            val builder = (captureCommand as ParametrisedCommand).builder()
            builder.param("TIMEOUT", 180)
            builder.param("AMOUNT", NumericSequence.of(amount(transaction)))
            return builder
        }

        /**
         * Unlike the V3 builder, a missing or empty CAPTURE_GRATUITY_V2 entry returns null without
         * sending Failed, so the caller must end the transaction itself.
         */
        private fun buildGratuityCommandV2(
            configuration: ReaderConfiguration, transaction: TransactionInfo, gratuityConfig: PaymentConfiguration.Gratuity
        ): ParametrisedCommand.Builder? {
            val command = configuration.namedCommands["CAPTURE_GRATUITY_V2"]
            if (command == null || command.commands.isEmpty()) {
                return null
            }

            val captureCommand = command.commands[0]

            // Checked after the command lookup. The smart cast then lets apiStyle be read as
            // non-null in the parameters below.
            if (gratuityConfig.apiStyle == null) {
                return null
            }

            val builder = (captureCommand as ParametrisedCommand).builder()
            builder.param("TIMEOUT", 180)
            builder.param("AMOUNT", NumericSequence.of(amount(transaction)))
            builder.param("GRATUITY_TYPE", gratuityConfig.apiStyle.hexCode)
            // The exponent code comes only from the style's allowCents flag, which selects between
            // the two GratuityCurrencyExponent codes.
            builder.param(
                "CURRENCY_EXPONENT",
                if (gratuityConfig.apiStyle.allowCents) GratuityCurrencyExponent.CentsAllowed.hexCode
                else GratuityCurrencyExponent.CentsNotAllowed.hexCode
            )
            return builder
        }

        /**
         * Builds the init command that requestGratuity sends. A missing command reports Failed and
         * returns null, while a null apiStyle returns null without any command.
         */
        private fun buildInitGratuityV3Command(
            readerConfig: ReaderConfiguration,
            txInfo: TransactionInfo,
            gratuityConfig: PaymentConfiguration.Gratuity
        ): ParametrisedCommand.Builder? {
            val command = readerConfig.namedCommands["INIT_GRATUITY_V3"]

            // This Failed is the only reader command sent on this path, and requestGratuity then
            // returns without a further command.
            if (command == null || command.commands.isEmpty()) {
                reader.command(
                    GratuityManager.Command.Failed(
                        txInfo.id,
                        TransactionFailureReason.NoInitGratuityV3Command(translations)
                    )
                )
                return null
            }

            val initCommand = command.commands[0]

            if (gratuityConfig.apiStyle == null) {
                return null
            }

            val builder = (initCommand as ParametrisedCommand).builder()
            builder.param(
                "GRATUITY_TYPE",
                gratuityConfig.apiStyle.hexCode
            )
            builder.param("AMOUNT", NumericSequence.of(amount(txInfo)))
            builder.param("TIMEOUT", 180)
            // The percentage cap is taken from the config as given, without range checking.
            builder.param("MAX_PERCENTAGE", gratuityConfig.maxPercentage)
            builder.param(
                "CURRENCY_EXPONENT",
                if (gratuityConfig.apiStyle.allowCents) GratuityCurrencyExponent.CentsAllowed.hexCode
                else GratuityCurrencyExponent.CentsNotAllowed.hexCode
            )

            // Empty percent options fall back to the first available percent style
            val requestedOptions =
                (gratuityConfig.apiStyle as? GratuityRequestType.Percent)?.options
            // Only an empty list triggers the fallback. A null list, which means the style is not
            // Percent, stays null. For example, Percent with [] and available styles holding
            // Percent [10, 15, 20] sends 10, 15 and 20.
            val optionValues = if (requestedOptions != null && requestedOptions.isEmpty()) {
                (gratuityConfig.availableStyles.firstOrNull { it is GratuityRequestType.Percent }
                        as? GratuityRequestType.Percent)?.options
            } else {
                requestedOptions
            }

            // Three OPTION parameters are always set. Options [0, 15] give OPTION_1 = 1 (coerced),
            // OPTION_2 = 15 and OPTION_3 = -1, and a value of 150 would be sent as 100.
            for (optIndex in 1..3) {
                val optionValue = optionValues?.getOrNull(optIndex - 1)
                builder.param(
                    "OPTION_$optIndex",
                    optionValue?.coerceIn(1, 100) ?: -1
                )
            }

            return builder
        }

        /**
         * Treated as a reader-side tip cancel only when a tip was requested and the reader tips
         * in-app. Every other case reports a user cancel.
         */
        private fun onCancelGratuityRequested(readerState: GratuityManager.State.CancelGratuityRequested) {
            val reason =
                if (gratuity(readerState.transaction) is GratuityInfo.Requested && readerState.info.capabilities.useInAppTipping)
                    TransactionFailureReason.GratuityCanceledByReader(translations)
                else
                    TransactionFailureReason.CanceledByUser(translations)
            reader.command(
                GratuityManager.Command.CancelGratuity(
                    readerState.transaction.id,
                    reason
                )
            )
        }

        /**
         * Timeout and GeneralError fail the transaction, and Canceled depends on the request
         * style. Any other status is validated.
         */
        private fun onGratuityProvided(readerState: GratuityManager.State.GratuityProvided) {
            when {
                readerState.status == GratuityManager.GratuityStatus.Timeout -> {
                    reader.command(
                        GratuityManager.Command.Failed(
                            readerState.transaction.id,
                            TransactionFailureReason.GratuityTimeout(translations)
                        )
                    )
                }
                readerState.status == GratuityManager.GratuityStatus.GeneralError -> {
                    reader.command(
                        GratuityManager.Command.Failed(
                            readerState.transaction.id,
                            TransactionFailureReason.GratuityError(translations)
                        )
                    )
                }
                readerState.status == GratuityManager.GratuityStatus.Canceled -> {
                    // Extra and Percent cancels keep the amount and set the tip to zero, so
                    // payment continues. A Total cancel fails the transaction, because no total
                    // was entered.
                    when (val requestType = readerState.requestType) {
                        is GratuityRequestType.Extra -> reader.command(
                            GratuityManager.Command.SetGratuityValue(
                                readerState.transaction.mutate(
                                    amount(readerState.transaction),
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
                        is GratuityRequestType.Percent -> reader.command(
                            GratuityManager.Command.SetGratuityValue(
                                readerState.transaction.mutate(
                                    amount(readerState.transaction),
                                    GratuityInfo.Value(0L)
                                )
                            )
                        )
                    }
                }
                else -> {
                    // The validator checks the entered gratuity against the transaction and reader
                    // model, and toReaderCommand turns the result into a command for the request
                    // style.
                    val result = gratuityValidator.validateGratuity(
                        readerState.transaction,
                        readerState.gratuity,
                        readerState.info.model
                    )
                    reader.command(toReaderCommand(result, readerState.requestType, translations))
                }
            }
        }

        /**
         * Cancelling first leaves at most one pending retry per reader. After 3 seconds the
         * gratuity is requested again with the info, configuration and transaction held in this
         * state.
         */
        private fun onShowingError(readerState: GratuityManager.State.ShowingError) {
            eventsLoop.cancel(messageTaskTag)
            eventsLoop.schedule(messageTaskTag, 3L, TimeUnit.SECONDS) {
                requestGratuity(readerState.info, readerState.configuration, readerState.transaction)
            }
        }

        /**
         * Maps a reader-reported amount error to a ShowAmountError with a translated header.
         * Errors other than TooLow and TooHigh send nothing.
         */
        private fun onTippingAmountErrorReceived(state: GratuityManager.State.TippingAmountErrorReceived) {
            when (state.error) {
                is TippingEventTagError.TooLow -> {
                    val headerString = translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.gratuity_under_limit_title
                    )

                    // The transaction amount goes into the error so that the message can refer to
                    // it.
                    val gratuityError = GratuityValueError.TooLow(
                        translations,
                        amount(state.transaction)
                    )

                    reader.command(
                        GratuityManager.Command.ShowAmountError(
                            transactionId = state.transaction.id,
                            message = headerString,
                            error = gratuityError,
                            readerPrompt = ReaderPrompt.AmountTooLow
                        )
                    )
                }
                is TippingEventTagError.TooHigh -> {
                    val headerString = translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.gratuity_over_limit_title
                    )
                    // The body text depends on whether the tip was a total, an extra or a percent.
                    // Any other style throws an AssertionError from the state callback.
                    val bodyResId = when (state.style) {
                        is TippingEventTagStyle.Total -> R.string.gratuity_total_over_limit_body
                        is TippingEventTagStyle.Extra -> R.string.gratuity_extra_over_limit_body
                        is TippingEventTagStyle.Percent -> R.string.gratuity_percent_over_limit_body
                        else -> throw AssertionError("Gratuity request type expected")
                    }

                    val gratuityError = GratuityValueError.TooHigh(
                        translations,
                        bodyResId,
                        amount(state.transaction)
                    )
                    reader.command(
                        GratuityManager.Command.ShowAmountError(
                            transactionId = state.transaction.id,
                            message = headerString,
                            error = gratuityError,
                            readerPrompt = ReaderPrompt.AmountTooHigh
                        )
                    )
                }
                else -> Unit
            }
        }

        /**
         * Drops a pending retry so that a finished transaction is not asked for a tip again.
         */
        private fun onTransactionCompleted() {
            eventsLoop.cancel(messageTaskTag)
        }

        /**
         * Chooses how the tip is captured, or skips it, once a transaction starts.
         */
        private fun onTransactionStarted(readerState: TransactionReaderStates.TransactionStarted) {
            // Only offline transactions are checked here, against the reader model and
            // configuration.
            if (processingMode(readerState.transaction) == ProcessingMode.OFFLINE) {
                //check that transaction is possible
                val offlineValidation = offlineTransactionValidator
                    .checkPrerequisites(
                        readerState.transaction,
                        readerState.info.model,
                        readerState.configuration,
                        true
                    )
                if (offlineValidation is OfflineTransactionValidationResult.Failed) {
                    reader.command(
                        TransactionReaderCommands.Cancel(
                            readerState.transaction.id,
                            offlineValidation.reason,
                            false
                        )
                    )
                    // Returns after the cancel so that no gratuity command follows it.
                    return
                }
            }
            when (gratuity(readerState.transaction)) {
                is GratuityInfo.Requested -> {
                    // Uses the first config for this reader model. Null entries are skipped by the
                    // safe call.
                    val gratuityConfig =
                        readerState.transaction.paymentConfiguration.gratuityConfigs.firstOrNull {
                            it?.readerModel == readerState.info.model
                        }
                    // In-app tipping needs the reader capability, a matching config and that
                    // config enabled. If any one is missing, tipping falls through to the reader
                    // path.
                    if (readerState.info.capabilities.useInAppTipping && gratuityConfig != null && gratuityConfig.isEnabled) {
                        reader.command(
                            GratuityManager.Command.RequestInAppGratuity(
                                transaction = readerState.transaction,
                                requestType = gratuityConfig.settingStyle,
                                maxPercentage = gratuityConfig.maxPercentage,
                                allowCents = gratuityConfig.settingStyle.allowCents
                            )
                        )
                    } else {
                        // A reader without gratuity support gets the transaction back unchanged,
                        // so its requested gratuity info is not replaced here.
                        if (!readerState.info.capabilities.hasGratuitySupport) {
                            reader.command(
                                GratuityManager.Command.SetGratuityValue(
                                    readerState.transaction
                                )
                            )
                        } else {
                            requestGratuity(
                                readerState.info,
                                readerState.configuration,
                                readerState.transaction
                            )
                        }
                    }
                }
                else -> reader.command(GratuityManager.Command.SetGratuityValue(readerState.transaction))
            }
        }

        /**
         * Reached from onTransactionStarted and from the ShowingError retry. Each early exit sends
         * SetGratuityValue with the amount kept and the gratuity set to NotRequested, so the
         * payment goes on without a tip.
         */
        private fun requestGratuity(
            readerInfo: CardReaderInfo,
            configuration: ReaderConfiguration,
            transaction: TransactionInfo
        ) {
            // Only PayPal order transactions can carry a tip configuration here. Every other
            // transaction skips tipping.
            val tx = transaction as? PayPalOrderTxPurchaseInfo ?: run {
                reader.command(
                    GratuityManager.Command.SetGratuityValue(
                        transaction.mutate(
                            amount(transaction),
                            GratuityInfo.NotRequested
                        )
                    )
                )
                return
            }

            // Matches on the reader model, as onTransactionStarted does. With no match the tip is
            // skipped.
            val tempGratuityConfig =
                transaction.paymentConfiguration.gratuityConfigs.firstOrNull { it?.readerModel == readerInfo.model }

            val gratuityConfig = if (tempGratuityConfig == null) {
                reader.command(
                    GratuityManager.Command.SetGratuityValue(
                        transaction.mutate(
                            amount(transaction),
                            GratuityInfo.NotRequested
                        )
                    )
                )
                return
            } else {
                tempGratuityConfig
            }

            val gratuityConfigs = transaction.paymentConfiguration.gratuityConfigs
            val payPalTxPurchaseInfo = (transaction as PayPalOrderTxPurchaseInfo)
            // Only a ReaderTipping tip carries a merchant configuration. Any other tip kind leaves
            // merchantTippingConfiguration null.
            val gratuityType = payPalTxPurchaseInfo.amounts.breakdown.tip
            val gratuityTippingConfiguration =
                (gratuityType as? Gratuity.ReaderTipping)?.configuration

            val merchantTippingConfiguration =
                gratuityTippingConfiguration?.toTippingConfiguration()
                    ?.toInternalTippingConfiguration()

            // Combines all configs with the merchant configuration to pick the style. A null
            // result means no style applies, so the tip is skipped.
            val finalGratuityType = gratuityConfigs.getFinalGratuityRequestType(
                merchantTippingConfiguration
            ) ?: run {
                reader.command(
                    GratuityManager.Command.SetGratuityValue(
                        transaction.mutate(
                            amount(transaction),
                            GratuityInfo.NotRequested
                        )
                    )
                )
                return
            }

            // Replaces only the style, so that the builder and the command see the final style.
            // The other config values carry over.
            val finalGratuityConfig =
                gratuityConfig.copy(apiStyle = finalGratuityType)

            // A null builder ends here without a SetGratuityValue. A missing command already
            // reported Failed, but a null style sends nothing.
            val builder =
                buildInitGratuityV3Command(configuration, transaction, finalGratuityConfig) ?: return

            // The !! holds, because the copy above set apiStyle to a non-null value.
            val gratuityRequestType = finalGratuityConfig.apiStyle!!
            val gratuityMaxPercentage = gratuityConfig.maxPercentage
            val allowCents = finalGratuityConfig.apiStyle.allowCents

            // The builder goes out unbuilt inside the command, together with the style, cap and
            // cents flag it was built from.
            reader.command(
                GratuityManager.Command.RequestGratuity(
                    transaction = transaction,
                    requestType = gratuityRequestType,
                    maxPercentage = gratuityMaxPercentage,
                    allowCents = allowCents,
                    command = builder
                )
            )
        }

        /**
         * States are delivered through the events loop passed to addObserver.
         */
        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Also cancels a pending retry, so that no request runs after the observer is removed.
         */
        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            eventsLoop.cancel(messageTaskTag)
        }
    }
}
