/*
 * Turns payment-transaction state changes and discrete SDK events into analytics events and hands
 * them to the Analytics dispatcher. The state-driven path compares the previous and new
 * Transaction.State, and each matching transition adds one action to the JSON payload built by the
 * shared dispatch helper. One transition can emit several actions, in the order the checks appear.
 * Event-driven reports (abort, recovery, tipping, offline fallback) take separate builders with
 * their own payloads. A reported-action set and a cached user config are the state kept between
 * calls; the set is cleared when a transaction completes or fails.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.HealthMonitorException
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.toAnalyticsConnectionType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import org.json.JSONObject

/**
 * The user-config state is observed on the given events loop from construction onward, so the
 * reporter starts tracking config as soon as it is created.
 */
@Suppress("FunctionParameterNaming", "LongParameterList")
internal class TransactionAnalyticsReporterImpl(
    private val analytics: Analytics,
    userConfigState: State<UserConfig?>,
    eventsLoop: EventsLoop
) : TransactionAnalyticsReporter {

    /**
     * Latest user config delivered by the observer; it stays null until the first emission and is
     * read only for the beta-feature check on reader-disconnect failures.
     */
    private var userConfig: UserConfig? = null

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            userConfig = state
        }
    }

    init {
        // Updates arrive through the events loop, so userConfig holds whatever value was last
        // delivered there, which may lag the state itself.
        userConfigState.addObserver(userConfigObserver, eventsLoop)
    }

    // Actions reported only once per transaction; cleared when a transaction completes or fails.
    private val reportedSet = mutableSetOf<String>()

    /**
     * Builds the JSON payload for one state-driven action and sends it as a Payments/Card event
     * with the given page and action. The purchase fields are always written; every optional
     * argument adds its keys only when it is non-null (or true for the flags).
     */
    @Suppress("CyclomaticComplexMethod")
    private fun dispatch(
        page: String,
        action: String,
        transactionInfo: PurchaseInfo,
        cardReaderInfo: SelectedReaderInfo? = null,
        approvedPayload: TransactionApprovedPayload? = null,
        failureReason: TransactionFailureReason? = null,
        entryMode: CardEntryMode? = null,
        updateError: UpdateReaderError? = null,
        installment: InstallmentOption? = null,
        gratuityError: GratuityValueError? = null,
        tippingAmount: Long? = null,
        tippingType: GratuityRequestType? = null,
        tippingIsFromPreset: Boolean? = null,
        totalAmount: Long? = null,
        canBypass: Boolean? = null,
        cvm: String? = null,
        error: String? = null,
        connectionType: String? = null,
        logTippingPresets: Boolean = false,
        postOnlineAuthError: PostOnlineAuthError? = null,
        reportUiMode: Boolean = false
    ) {
        // Each payload carries the SDK version string first, then the purchase identifiers from
        // putPurchaseInfo.
        val data = JSONObject().apply {
            put("sdkVersionV2", "2.52.0")
            putPurchaseInfo(transactionInfo)
            tippingAmount?.let { put("tippingAmount", it) }
            tippingType?.let {
                // Only the Percent mode counts as preset-capable; Extra and Total modes log their
                // type but never the preset keys.
                val preset = it is GratuityRequestType.Percent
                put(
                    "tippingType",
                    when (it) {
                        is GratuityRequestType.Percent -> "PERCENTAGE"
                        is GratuityRequestType.Extra -> "EXTRA_AMOUNT"
                        is GratuityRequestType.Total -> "TOTAL_AMOUNT"
                    }
                )
                // Zipping stops at the shorter sequence, so with three keys and options [10, 15,
                // 20] each key gets one option, and with two options only the first two keys are
                // written.
                if (logTippingPresets && preset) {
                    KEYS_TIPPING_PERCENT_PRESET
                        .asSequence()
                        .zip((it as GratuityRequestType.Percent).options.asSequence())
                        .forEach { (key, value) ->
                            val v = value.toInt()
                            put(key, v)
                            if (tippingIsFromPreset == true) {
                                // Each option goes through toInt before it is stored and compared.
                                // With tippingAmount 15 and isFromPreset true, the key paired with
                                // option 15 becomes selectedTippingOption.
                                if (tippingAmount != null && tippingAmount == v.toLong()) {
                                    put("selectedTippingOption", key)
                                }
                            }
                        }
                    // A non-preset selection is labelled no_tip when the amount is exactly 0 and
                    // custom_tip otherwise, including when the amount is null.
                    if (tippingIsFromPreset == false) {
                        put(
                            "selectedTippingOption",
                            if (tippingAmount != null && tippingAmount == 0L) {
                                "no_tip"
                            } else {
                                "custom_tip"
                            }
                        )
                    }
                }
            }
            // The preset flag is logged whenever it is known, even if the type is not Percent or
            // presets are not being logged.
            tippingIsFromPreset?.let { put("tippingPreset", it) }
            totalAmount?.let {
                putTotalAmount(it)
            }
            cardReaderInfo?.let {
                putCardReaderInfo(it)
            }
            // The payment UUID comes only from an approved payload, so only the FinalizedPayment
            // action carries it.
            approvedPayload?.let { put("paymentUuid", it.cardPaymentUUID()) }
            entryMode?.let { put("entryMode", it.toEntryDescription()) }
            failureReason?.let { put("reason", it.toReasonDescription()) }
            // updateError, gratuityError and error all write the same "error" key. If more than
            // one is passed, the later put replaces the earlier one, leaving the plain error
            // string last.
            updateError?.let { put("error", it.toDescription()) }
            installment?.let {
                put("type", it.cardType.toDescription())
                put("installments", it.installments)
            }
            gratuityError?.let { put("error", it.toErrorDescription()) }
            canBypass?.let { put("canBypass", it) }
            cvm?.let { put("cvm", it) }
            error?.let { put("error", it) }
            connectionType?.let {
                put("readerConnectionType", it)
            }
            // Only the enum-like name of the post-online-auth error is logged, not its contents.
            postOnlineAuthError?.let { put("postOnlineAuthError", it.name) }
            if (reportUiMode) {
                put("uiMode", "Headful")
            }
        }
        // Page and action are the only parts that vary per call; domain and subdomain are fixed
        // for the state-driven path.
        analytics.dispatch(Gdp.Event("Payments", "Card", page, action, data))
    }

    /**
     * Routes through the private report overload, so the payload holds only the session id and
     * abort status, without purchase or reader fields.
     */
    private fun onAbortTransactionResult(clientSessionId: String, abortStatus: Boolean) {
        report(
            action = "TransactionAbortResult",
            clientSessionId = clientSessionId,
            abortStatus = abortStatus
        )
    }

    /**
     * Built inline rather than through dispatch: it carries just the version and purchase fields
     * under page Reader, with no reader info or UI mode.
     */
    private fun onFcCompletedDetachedFromReader(info: PurchaseInfo) {
        val data = JSONObject().apply {
            put("sdkVersionV2", "2.52.0")
            putPurchaseInfo(info)
        }
        analytics.dispatch(Gdp.Event("Payments", "Card", "Reader", "FcCompletedDetachedFromReader", data))
    }

    /**
     * The transaction status is optional and is left out of the payload when null.
     */
    private fun onRecoverTransactionResult(
        clientSessionId: String,
        recoveryStatus: Boolean,
        transactionStatus: String?
    ) {
        report(
            action = "TransactionRecoveryResult",
            clientSessionId = clientSessionId,
            recoveryStatus = recoveryStatus,
            transactionStatus = transactionStatus
        )
    }

    /**
     * Logs the final tipping choice under the ReaderGratuity subdomain, combining the gratuity
     * status name with the method, screen, style, option number and amount from the completed
     * event.
     */
    fun onTippingCompletedEvent(
        gratuityStatus: GratuityManager.GratuityStatus,
        tippingCompletedEvent: TippingCompletedEvent,
        transactionInfo: PurchaseInfo,
        readerInfo: SelectedReaderInfo,
        reportUiMode: Boolean = false
    ) {
        val data = JSONObject().apply {
            put("sdkVersionV2", "2.52.0")
            putPurchaseInfo(transactionInfo)
            putCardReaderInfo(readerInfo)
            put("tippingStatus", gratuityStatus.name)
            put("tippingMethod", tippingCompletedEvent.method)
            put("tippingScreen", tippingCompletedEvent.screen)
            put("tippingStyle", tippingCompletedEvent.style)
            put("tippingOptionNumber", tippingCompletedEvent.optionNumber)
            put("tippingAmount", tippingCompletedEvent.gratuityAmount)
            if (reportUiMode) {
                put("uiMode", "Headful")
            }
        }
        analytics.dispatch(
            Gdp.Event(
                "Payments", "ReaderGratuity", "Gratuity", "CompletedGratuitySelection", data
            )
        )
    }

    /**
     * The reader type identifier is derived from the model together with the reader's
     * capabilities, not from the model alone.
     */
    private fun JSONObject.putCardReaderInfo(info: SelectedReaderInfo) {
        put("readerType", info.model.identifier(info.capabilities))
        put("readerVersion", info.software.softwareVersionName)
        put("serialNumber", info.serial)
    }

    private fun JSONObject.putPurchaseInfo(info: PurchaseInfo) {
        put("paymentSessionId", info.id)
        // putOpt skips the key when the reference id is null, so events for purchases without a
        // reference simply omit "reference".
        putOpt("reference", info.reference.id)
        put("amount", info.amount())
        put("processingMode", info.processingMode.trackName)
    }

    private fun JSONObject.putTotalAmount(totalAmount: Long) {
        put("totalAmount", totalAmount)
    }

    /**
     * Clearing lets once-per-transaction actions fire again for the next transaction; the state
     * report calls it after FinalizedPayment and after a failure action.
     */
    private fun resetReportedSet() = reportedSet.clear()

    /**
     * Offline-fallback events always mark the UI mode as headful and log the given reason string
     * verbatim under their own OfflineFallback subdomain and page.
     */
    fun onOfflineFallbackTriggered(
        transactionInfo: PurchaseInfo,
        reason: String
    ) {
        val data = JSONObject().apply {
            put("sdkVersionV2", "2.52.0")
            putPurchaseInfo(transactionInfo)
            put("uiMode", "Headful")
            put("reason", reason)
        }
        analytics.dispatch(
            Gdp.Event(
                "Payments", "OfflineFallback", "OfflineFallback", "OfflineFallbackTriggered", data
            )
        )
    }

    @Suppress("ComplexMethod")
    fun onTippingEvent(
        tippingEvent: TippingEvent,
        transactionInfo: PurchaseInfo,
        readerInfo: SelectedReaderInfo
    ) {
        val data = JSONObject().apply {
            put("sdkVersionV2", "2.52.0")
            putPurchaseInfo(transactionInfo)
            putCardReaderInfo(readerInfo)
        }
        // Each event subtype picks its action name and adds its specific fields to the shared
        // payload. Only AddTipClicked and ExtraAmountStyleChanged add the UI-mode flag.
        val evName = when (tippingEvent) {
            is TippingEvent.AddTipClicked -> {
                data.put("tippingMethod", tippingEvent.method)
                data.put("uiMode", "Headful")
                "SelectedAddTip"
            }
            is TippingEvent.AmountError -> {
                data.put("tippingStyle", tippingEvent.style)
                data.put("tippingError", tippingEvent.error)
                "TippingAmountError"
            }
            is TippingEvent.ExtraAmountStyleChanged -> {
                data.put("tippingStyle", tippingEvent.style)
                data.put("uiMode", "Headful")
                "ChangedCustomTipStyle"
            }
            is TippingEvent.GoBackClicked -> {
                data.put("tippingScreen", tippingEvent.screen)
                data.put("tippingStyle", tippingEvent.style)
                "ClickedGoBack"
            }
            is TippingEvent.PayWithError -> {
                data.put("tippingStyle", tippingEvent.style)
                data.put("tippingError", tippingEvent.error)
                "PayWithError"
            }
            TippingEvent.CustomTipClicked -> "SelectedCustomTip"
            is TippingEvent.TipCleared -> {
                data.put("tippingScreen", tippingEvent.screen)
                data.put("tippingStyle", tippingEvent.style)
                "ClearedCustomTip"
            }
            TippingEvent.Unknown -> "Unknown"
        }
        // Unknown events get a payload but are dropped here, so nothing is sent for them.
        if (evName != "Unknown") {
            analytics.dispatch(Gdp.Event("Payments", "ReaderGratuity", "Gratuity", evName, data))
        }
    }

    /**
     * Each block fires on a specific old-to-new pair, mostly entry into a state (old not of that
     * type, new of it). Blocks are independent and run in order, so for example PinEntrance to
     * Authorizing emits ClickedPinConfirm, then CompletedAuthorizing is skipped, then
     * ViewedAuthorzing is emitted.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun report(old: Transaction.State, state: Transaction.State) {
        if (old !is Transaction.State.LoadingPaymentInfo && state is Transaction.State.LoadingPaymentInfo) {
            // add returns false when the action is already in the set, so re-entering loading
            // within one transaction does not report a second start.
            if (reportedSet.add("ViewedPaymentStarting")) {
                dispatch("Card", "ViewedPaymentStarting", state.info, reportUiMode = true)
            }
        }
        if (old !is Transaction.State.WaitingReaderConnected && state is Transaction.State.WaitingReaderConnected) {
            // The connection type is taken from the reader in this state and logged alongside the
            // reader info.
            dispatch("Background", "ViewedConnectingToReader", state.info, state.readerInfo, connectionType = state.reader.toAnalyticsConnectionType())
        }
        if (old !is Transaction.State.WaitingReaderTurnedOn && state is Transaction.State.WaitingReaderTurnedOn) {
            dispatch("Background", "ViewedPowerOnReader", state.info, state.readerInfo)
        }
        if (old !is Transaction.State.NoReaderAvailable && state is Transaction.State.NoReaderAvailable) {
            dispatch("Card", "ViewedConnectReader", state.info)
        }
        if (old !is Transaction.State.ReaderUpdating && state is Transaction.State.ReaderUpdating) {
            dispatch("Reader", "ViewedReaderUpdating", state.info, state.readerInfo)
        }
        if (old !is Transaction.State.ReaderRebooting && state is Transaction.State.ReaderRebooting) {
            dispatch("Reader", "ViewedReaderRebooting", state.info, state.readerInfo)
        }
        if (old !is Transaction.State.UpdateFailed && state is Transaction.State.UpdateFailed) {
            dispatch("Reader", "ViewedReaderUpdateFailed", state.info, state.readerInfo, updateError = state.error)
        }
        if (old !is Transaction.State.ReservingReader && state is Transaction.State.ReservingReader) {
            dispatch("Card", "ViewedInitializingTransaction", state.info, state.readerInfo, reportUiMode = true, connectionType = state.reader.toAnalyticsConnectionType())
        }
        if (old !is Transaction.State.WakingUpReader && state is Transaction.State.WakingUpReader) {
            dispatch("Background", "StartedWakingUpReader", state.info, state.readerInfo, reportUiMode = true)
        }
        // Flags named viewedX mean the previous state was X, so a block using them fires either on
        // entering X or on leaving it.
        val viewedInstallment = old is Transaction.State.SelectInstallment
        if (!viewedInstallment && state is Transaction.State.SelectInstallment) {
            dispatch("Background", "ViewedInstallments", state.info, state.readerInfo)
        }
        // The click is recorded only when moving straight from the installment list to
        // SelectingInstallment, carrying the chosen option.
        if (viewedInstallment && state is Transaction.State.SelectingInstallment) {
            dispatch("Background", "ClickedInstallments", state.info, state.readerInfo, installment = state.option)
        }
        // Returning from WrongGratuityValue to WaitingForGratuity does not count as a new view, so
        // retries after an invalid tip are not re-reported.
        if (state is Transaction.State.WaitingForGratuity && old !is Transaction.State.WrongGratuityValue && old !is Transaction.State.WaitingForGratuity) {
            dispatch("Reader", "ViewedRequestGratuity", state.info, state.readerInfo, reportUiMode = true, tippingType = state.mode)
        }
        // Fires only when the error state follows the waiting state directly.
        if (old is Transaction.State.WaitingForGratuity && state is Transaction.State.WrongGratuityValue) {
            // The gratuity error also carries the total amount.
            dispatch("Reader", "ViewedRequestGratuityError", state.info, state.readerInfo, gratuityError = state.error, tippingType = state.mode, totalAmount = state.error.totalAmount)
        }
        // Despite the name, the flag is true when the previous state was PresentCard; the
        // PresentedCard actions below rely on it.
        val gratuityPresented = old is Transaction.State.PresentCard
        if (!gratuityPresented && state is Transaction.State.PresentCard) {
            // The config list may hold null entries; the first non-null config whose reader model
            // matches this reader is used.
            val gratuityConfig = state.info.paymentConfiguration.gratuityConfigs
                .firstOrNull { it?.readerModel == state.readerInfo.model }
            val configGratuityEnabled = gratuityConfig?.isEnabled ?: false
            // With gratuity disabled or no matching config, both tip fields are null and omitted.
            // When enabled, a Value gratuity of 250 logs 250, and any other gratuity logs 0.
            val tippingAmount = if (!configGratuityEnabled) null else
                if (state.info.gratuity is GratuityInfo.Value)
                    (state.info.gratuity as GratuityInfo.Value).amount
                else 0L
            val tippingMode = if (!configGratuityEnabled || gratuityConfig == null) null else gratuityConfig.apiStyle
            dispatch("Card", "ViewedPresentCard", state.info, state.readerInfo, reportUiMode = true, tippingAmount = tippingAmount, tippingType = tippingMode)
        }
        if (old !is Transaction.State.CardPresented && state is Transaction.State.CardPresented) {
            dispatch("Reader", "PresentedCard", state.info, state.readerInfo, entryMode = state.cardEntryMode, reportUiMode = true)
        }
        // Leaving PresentCard straight into Authorizing or PinEntrance also counts as a card
        // presentation, so PresentedCard is emitted without passing through CardPresented.
        if (gratuityPresented && state is Transaction.State.Authorizing) {
            dispatch("Reader", "PresentedCard", state.info, state.readerInfo, entryMode = state.cardEntryMode, reportUiMode = true)
        }
        if (gratuityPresented && state is Transaction.State.PinEntrance) {
            dispatch("Reader", "PresentedCard", state.info, state.readerInfo, entryMode = state.cardEntryMode, reportUiMode = true)
        }
        val viewedPin = old is Transaction.State.PinEntrance
        if (!viewedPin && state is Transaction.State.PinEntrance) {
            dispatch("Card", "ViewedPinEntry", state.info, state.readerInfo, entryMode = state.cardEntryMode, canBypass = state.canSkipPin, reportUiMode = true)
        }
        if (viewedPin && state is Transaction.State.PinEntrance) {
            // A higher digit count than before counts as a digit press, e.g. 3 to 4. Equal or
            // lower counts are not reported as digits.
            if (state.digits > (old as Transaction.State.PinEntrance).digits) {
                dispatch("Reader", "ClickedPinDigit", state.info, state.readerInfo, entryMode = state.cardEntryMode, reportUiMode = true)
            }
        }
        if (viewedPin && state is Transaction.State.PinEntrance) {
            // Dropping from any positive count to zero, e.g. 3 to 0, is reported as a clear. A
            // drop to a non-zero count, e.g. 3 to 2, is not reported.
            if (state.digits == 0 && (old as Transaction.State.PinEntrance).digits > 0) {
                dispatch("Reader", "ClickedPinClear", state.info, state.readerInfo, entryMode = state.cardEntryMode, reportUiMode = true)
            }
        }
        // Any move out of PIN entry counts as a confirm, including cancellation or failure. Its
        // fields come from the old state, since the new one may not be a PIN state.
        if (viewedPin && state !is Transaction.State.PinEntrance) {
            dispatch("Reader", "ClickedPinConfirm", (old as Transaction.State.PinEntrance).info, old.readerInfo, entryMode = old.cardEntryMode, reportUiMode = true)
        }
        val viewedAuthorizing = old is Transaction.State.Authorizing
        if (!viewedAuthorizing && state is Transaction.State.Authorizing) {
            dispatch("Card", "ViewedAuthorzing", state.info, state.readerInfo, entryMode = state.cardEntryMode, cvm = state.info.cvm.toString(), reportUiMode = true)
        }
        val viewedSignature = old is Transaction.State.RequireSignature
        if (!viewedSignature && state is Transaction.State.RequireSignature) {
            dispatch("Card", "ViewedSignature", state.info, state.readerInfo, entryMode = state.cardEntryMode)
        }
        // Leaving the signature screen for upload emits two actions in order: the confirm click,
        // then the upload start.
        if (viewedSignature && state is Transaction.State.UploadingSignature) {
            dispatch("Card", "ClickedConfirmSignature", state.info, state.readerInfo, entryMode = state.cardEntryMode)
            dispatch("Background", "StartedUploadingSignature", state.info, state.readerInfo, entryMode = state.cardEntryMode)
        }
        if (viewedSignature && state is Transaction.State.Canceling) {
            // The shadowing cast gives typed access to the signature state's info, reader and
            // entry mode for the cancellation event.
            val old = old as Transaction.State.RequireSignature
            dispatch("Card", "CancelledSignature", old.info, old.readerInfo, entryMode = old.cardEntryMode)
        }
        // Going straight from authorizing to a signature request is logged as a PIN bypass with
        // canBypass forced to true.
        if (viewedAuthorizing && state is Transaction.State.RequireSignature) {
            dispatch("Card", "BypassedPin", state.info, state.readerInfo, entryMode = state.cardEntryMode, canBypass = true)
        }
        val removingCard = old is Transaction.State.RemoveCard
        if (!removingCard && state is Transaction.State.RemoveCard) {
            dispatch("Card", "ViewedRemoveCard", state.info, state.readerInfo, entryMode = state.cardEntryMode, reportUiMode = true)
        }
        if (removingCard && state is Transaction.State.Completed) {
            dispatch("Reader", "RemovedCard", state.info, state.readerInfo, entryMode = state.cardEntryMode, reportUiMode = true)
        }
        // On failure the new state is not a RemoveCard, so the event is built from the old
        // RemoveCard state's fields.
        if (removingCard && state is Transaction.State.Failed) {
            dispatch("Reader", "RemovedCard", (old as Transaction.State.RemoveCard).info, old.readerInfo, entryMode = old.cardEntryMode, reportUiMode = true)
        }
        if (old !is Transaction.State.Completed && state is Transaction.State.Completed) {
            dispatch("Background", "FinalizedPayment", state.info,
                state.readerInfo, approvedPayload = state.payload, entryMode = state.cardEntryMode,
                connectionType = state.reader.toAnalyticsConnectionType(),
                postOnlineAuthError = state.payload.postOnlineAuthError(),
                reportUiMode = true)
            // Cleared after FinalizedPayment is sent, so the next transaction starts with an empty
            // reported set.
            resetReportedSet()
        }
        // Fires on any exit from Authorizing, whether success or failure. The failure reason is
        // present only when the new state is Failed.
        if (viewedAuthorizing && state !is Transaction.State.Authorizing) {
            val failureReason = (state as? Transaction.State.Failed)?.reason
            // A backend error code is extracted only for BackendError and CanceledByBackend; for
            // other reasons, or on success, the error field is omitted.
            val id = failureReason?.let {
                when (it) {
                    is TransactionFailureReason.BackendError -> it.error
                    is TransactionFailureReason.CanceledByBackend -> it.error
                    else -> null
                }
            }
            dispatch("Card", "CompletedAuthorizing", (old as Transaction.State.Authorizing).info, old.readerInfo, failureReason = failureReason, entryMode = old.cardEntryMode, error = id, reportUiMode = true)
        }
        // Amount-limit failures first emit a dedicated action, then fall through to the general
        // cancel/abort action below, so these failures produce two events.
        if (old !is Transaction.State.Failed && state is Transaction.State.Failed) {
            if (state.reason is TransactionFailureReason.BelowMinimum) {
                dispatch("Background", "AmountBelowMinimum", state.info)
            } else if (state.reason is TransactionFailureReason.AboveMaximum) {
                dispatch("Background", "AmountAboveMaximum", state.info, reportUiMode = true)
            }
            val reason = state.reason
            // && binds tighter than ||, so a BackendError counts as a user cancel only when its
            // error is USER_ABORTED. BackendError with any other code becomes AbortedPayment.
            val action = when {
                reason is TransactionFailureReason.CanceledByUser ||
                    reason is TransactionFailureReason.CanceledByReader ||
                    reason is TransactionFailureReason.GratuityCanceledByReader ||
                    reason is TransactionFailureReason.BackendError &&
                    reason.error == "USER_ABORTED"
                -> "CancelledByUser"
                else -> "AbortedPayment"
            }
            // For aborted payments caused by reader disconnection, an exception is logged under a
            // debug tag only when the user's beta features contain the named flag. It is logged,
            // not thrown, so reporting continues.
            if (action == "AbortedPayment" && state.reason is TransactionFailureReason.ReaderDisconnected) {
                userConfig?.betaFeatures?.let {
                    if (it.contains("payments-sdk-fast-contactless-android-6")) {
                        Log.get("FCDebugger").e(action, HealthMonitorException(action, state.reason.toString()))
                    }
                }
            }
            // The reader may be null in a Failed state, so the connection type is optional here
            // and omitted when absent.
            dispatch("Background", action,
                state.info,
                state.readerInfo,
                failureReason = state.reason,
                connectionType = state.reader?.toAnalyticsConnectionType(),
                reportUiMode = true)
            // Reset happens after the failure action is sent, ending this transaction's once-only
            // tracking.
            resetReportedSet()
        }
        // This is the only dispatch call that turns on preset logging, so the percent keys and the
        // selected option are written only for in-app tip selection.
        if (old !is Transaction.State.SelectingGratuity && state is Transaction.State.SelectingGratuity) {
            dispatch("Card", "SelectedInAppTipping", state.info, state.readerInfo,
                tippingAmount = state.gratuity, tippingType = state.mode,
                tippingIsFromPreset = state.isFromPreset, logTippingPresets = true)
        }
        if (old !is Transaction.State.BluetoothDisabled && state is Transaction.State.BluetoothDisabled) {
            dispatch("Background", "ViewedBluetoothDisabled", state.info)
        }
    }

    /**
     * Routes each event type to its builder. Only tipping-completed reports set the UI-mode flag
     * here.
     */
    override fun report(event: TransactionAnalyticsReporter.Event) {
        when (event) {
            is TransactionAnalyticsReporter.Event.AbortTransactionResult -> {
                onAbortTransactionResult(event.clientSessionId, event.result)
            }
            is TransactionAnalyticsReporter.Event.RecoverTransactionResult -> {
                // The transaction UUID is passed as the client session id, so recovery events log
                // it under the "sessionId" key.
                onRecoverTransactionResult(
                    event.transactionUuid,
                    event.isSuccess,
                    event.transactionStatus
                )
            }
            is TransactionAnalyticsReporter.Event.FcCompletedDetachedFromReader -> {
                onFcCompletedDetachedFromReader(event.info)
            }
            is TransactionAnalyticsReporter.Event.TippingInProgressEvent -> {
                onTippingEvent(event.tippingEvent, event.purchaseInfo, event.readerInfo)
            }
            is TransactionAnalyticsReporter.Event.TippingCompletedTrackEvent -> {
                onTippingCompletedEvent(event.gratuityStatus, event.tippingCompletedEvent, event.purchaseInfo, event.readerInfo, reportUiMode = true)
            }
            is TransactionAnalyticsReporter.Event.OfflineFallbackTriggered -> {
                onOfflineFallbackTriggered(event.purchaseInfo, event.reason)
            }
        }
    }

    /**
     * Builds the minimal payload used for abort and recovery results: the version, the session id,
     * and whichever status values are non-null. Domain, subdomain and page default to
     * Payments/Card/Background.
     */
    private fun report(
        domain: String = "Payments",
        subdomain: String = "Card",
        page: String = "Background",
        action: String,
        clientSessionId: String,
        abortStatus: Boolean? = null,
        recoveryStatus: Boolean? = null,
        transactionStatus: String? = null
    ) {
        val data = JSONObject().apply {
            put("sdkVersionV2", "2.52.0")
            put("sessionId", clientSessionId)
            abortStatus?.let {
                put("abortStatus", it)
            }
            recoveryStatus?.let {
                put("recoveryStatus", it)
            }
            transactionStatus?.let {
                put("transactionStatus", it)
            }
        }
        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, data))
    }
}
