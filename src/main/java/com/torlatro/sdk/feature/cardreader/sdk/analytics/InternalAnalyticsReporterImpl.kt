/*
 * Turns card-reader, pairing, payment and tipping-settings UI events into analytics events and
 * sends them through the injected Analytics. report(Event) switches on the event type and calls
 * one handler per event. Each handler fixes the domain, subdomain, page and action strings and
 * forwards its data to one of four report overloads, which Kotlin picks from the named arguments
 * the handler passes. Each overload builds a fresh JSONObject that always starts with the SDK
 * version, adds only the keys whose arguments are non-null, and dispatches a single Gdp.Event. The
 * class holds no mutable state, so calls can come in any order.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import org.json.JSONObject

/**
 * Each incoming event ends in exactly one dispatch call on analytics, which is the class's only
 * dependency.
 */
internal class InternalAnalyticsReporterImpl(
    val analytics: Analytics,
) : InternalAnalyticsReporter {

    /**
     * Strings shared across handlers; the tipping handlers use string literals instead of these
     * constants.
     */
    private companion object {
        /**
         * Default domain of the reader-settings overload, and the domain every pairing and
         * reader-settings handler passes explicitly.
         */
        const val DOMAIN = "CardReader"
        const val PAYMENTS_DOMAIN = "Payments"
        const val SETTINGS_DOMAIN = "Settings"
        const val CARD_SUBDOMAIN = "Card"
        const val PAIRING_SUBDOMAIN = "Pairing"
        const val HELP_VIEW_PAGE = "HelpView"
        const val DIRECT_PAIR_PAGE = "DirectPair"
        const val WIZARD_PAGE = "Wizard"

        /**
         * Values sent under the entryMode key, chosen by toEntryDescription.
         */
        const val EMV_ENTRY_MODE = "EMV"
        const val MAGSTRIPE_ENTRY_MODE = "MAGSTRIPE"
        const val CONTACTLESS_ENTRY_MODE = "CONTACTLESS_EMV"

        /**
         * Action names reused by the payment and pairing handlers; the Buy Reader action is shared
         * by the wizard and help-view handlers.
         */
        const val ERASED_SIGNATURE_ACTION = "ErasedSignature"
        const val CANCELLED_BY_USER_ACTION = "CancelledByUser"
        const val CLICKED_BUY_READER_ACTION = "ClickedBuyReader"
        const val CLICKED_CONTACT_SUPPORT_ACTION = "ClickedContactSupport"

        /**
         * Sent as the reason key of the event for a payment cancelled during PIN entry.
         */
        const val PIN_CANCELLED_REASON = "PinCancelledInApp"

        /**
         * Written as sdkVersionV2 at the start of every payload, by all four report overloads.
         */
        const val SDK_VERSION = "2.52.0"
        /**
         * The only value ever sent under uiMode.
         */
        const val UI_MODE = "Headful"
    }

    /**
     * Because this when is used as an expression body, it must cover every Event subtype, so a new
     * event fails to compile until it gets a branch here. Events that carry data are matched with
     * is and unpacked into the handler's arguments.
     */
    override fun report(event: InternalAnalyticsReporter.Event) = when (event) {
        is InternalAnalyticsReporter.Event.ClickedBuyReader ->
            onClickedBuyReader()

        is InternalAnalyticsReporter.Event.ViewedReaderList ->
            onViewedReaderList(event.states)

        is InternalAnalyticsReporter.Event.ViewedReaderDetails ->
            onViewedReaderDetails(event.state)

        is InternalAnalyticsReporter.Event.ViewedForgetPopup ->
            onViewedForgetPopup(event.state)

        is InternalAnalyticsReporter.Event.ClickedForgetReader ->
            onClickedForgetReader(event.state)

        // This event and ClickedContactSupport are matched by equality rather than by a type
        // check, because they carry no data.
        InternalAnalyticsReporter.Event.ClickedBuyReaderInHelpView ->
            onClickedBuyReaderInHelpView()

        InternalAnalyticsReporter.Event.ClickedContactSupport ->
            onClickedContactSupport()

        is InternalAnalyticsReporter.Event.ViewedDirectPairPoweredOff ->
            onViewedDirectPairPoweredOff(event.directPairData)

        is InternalAnalyticsReporter.Event.ViewedReaderAlreadyConnected ->
            onViewedReaderAlreadyConnected(event.directPairData)

        is InternalAnalyticsReporter.Event.ClickedConnectNewReader ->
            onClickedConnectNewReader(event.directPairData)

        is InternalAnalyticsReporter.Event.ClickedKeepCurrentReader ->
            onClickedKeepCurrentReader(event.directPairData)

        is InternalAnalyticsReporter.Event.ErasedSignature ->
            onClickedEraseSignature(
                info = event.info,
                readerInfo = event.readerInfo,
            )

        is InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance ->
            onClickedCancelPaymentInPinEntrance(
                info = event.info,
            )

        is InternalAnalyticsReporter.Event.ViewedTippingSettings ->
            onViewedTippingSettings(
                isTippingOn = event.isTippingOn,
                readerModel = event.readerModel,
            )

        is InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore ->
            onClickedTippingSettingsReadMore(
                isTippingOn = event.isTippingOn,
                readerModel = event.readerModel,
            )

        is InternalAnalyticsReporter.Event.ActivateRefundTippingToggled ->
            onActivateRefundTippingToggled(
                isRefundTippingOn = event.isRefundTippingOn,
                readerModel = event.readerModel,
            )

        is InternalAnalyticsReporter.Event.ViewedCustomTipScreen ->
            onViewedCustomTipScreen(event.readerModel)

        is InternalAnalyticsReporter.Event.ViewedPredefinedTipScreen ->
            onViewedPredefinedTipScreen(event.readerModel)

        is InternalAnalyticsReporter.Event.FailedEditTipValidation ->
            onFailedEditTipValidation(
                optionNumber = event.optionNumber,
                errorType = event.errorType,
                value = event.value,
                readerModel = event.readerModel,
            )

        is InternalAnalyticsReporter.Event.ClickedEditTipOptions ->
            onClickedEditTipOptions(event.readerModel)

        is InternalAnalyticsReporter.Event.ClickedSelectedStyle ->
            onClickedSelectedStyle(
                style = event.style,
                readerModel = event.readerModel,
            )
    }

    /**
     * The wizard and help-view handlers share the CardReader domain and the Pairing subdomain.
     * None of them send uiMode, so their payload holds only the SDK version.
     */
    fun onClickedBuyReader() =
        report(
            domain = DOMAIN,
            subdomain = PAIRING_SUBDOMAIN,
            page = WIZARD_PAGE,
            action = CLICKED_BUY_READER_ACTION,
            reportUiMode = false,
        )

    /**
     * Uses the same action as onClickedBuyReader, so only the page (HelpView or Wizard) tells the
     * two events apart.
     */
    fun onClickedBuyReaderInHelpView() =
        report(
            domain = DOMAIN,
            subdomain = PAIRING_SUBDOMAIN,
            page = HELP_VIEW_PAGE,
            action = CLICKED_BUY_READER_ACTION,
            reportUiMode = false,
        )

    fun onClickedContactSupport() =
        report(
            domain = DOMAIN,
            subdomain = PAIRING_SUBDOMAIN,
            page = HELP_VIEW_PAGE,
            action = CLICKED_CONTACT_SUPPORT_ACTION,
            reportUiMode = false,
        )

    /**
     * The four direct-pair handlers differ only in action. Each passes its DirectPairData, so the
     * payload gains directPairType and readerType.
     */
    fun onViewedDirectPairPoweredOff(directPairData: DirectPairData) =
        report(
            domain = DOMAIN,
            subdomain = PAIRING_SUBDOMAIN,
            page = DIRECT_PAIR_PAGE,
            action = "ViewedDirectPairReaderPoweredOff",
            directPairData = directPairData,
            reportUiMode = false,
        )

    fun onViewedReaderAlreadyConnected(directPairData: DirectPairData) =
        report(
            domain = DOMAIN,
            subdomain = PAIRING_SUBDOMAIN,
            page = DIRECT_PAIR_PAGE,
            action = "ViewedReaderAlreadyConnected",
            directPairData = directPairData,
            reportUiMode = false,
        )

    fun onClickedConnectNewReader(directPairData: DirectPairData) =
        report(
            domain = DOMAIN,
            subdomain = PAIRING_SUBDOMAIN,
            page = DIRECT_PAIR_PAGE,
            action = "ClickedConnectNewReader",
            directPairData = directPairData,
            reportUiMode = false,
        )

    fun onClickedKeepCurrentReader(directPairData: DirectPairData) =
        report(
            domain = DOMAIN,
            subdomain = PAIRING_SUBDOMAIN,
            page = DIRECT_PAIR_PAGE,
            action = "ClickedKeepCurrentReader",
            directPairData = directPairData,
            reportUiMode = false,
        )
    /**
     * Only the list size is sent, never the readers themselves; an empty list still sends
     * readersCount 0. Here the Settings constant is used as the subdomain under the CardReader
     * domain.
     */
    fun onViewedReaderList(readers: List<CardReaderState>) =
        report(
            domain = DOMAIN,
            subdomain = SETTINGS_DOMAIN,
            page = "ReaderList",
            action = "ViewedReaderList",
            readerCount = readers.size,
            reportUiMode = true,
        )

    /**
     * Passing the state adds readerType, serialNumber and connectionState to the payload.
     */
    fun onViewedReaderDetails(state: CardReaderState) =
        report(
            domain = DOMAIN,
            subdomain = SETTINGS_DOMAIN,
            page = "ReaderDetails",
            action = "ViewedReaderDetails",
            state = state,
            reportUiMode = true,
        )

    /**
     * Among the reader-settings events, only the popup view omits uiMode; clicking Forget on the
     * same page includes it.
     */
    fun onViewedForgetPopup(state: CardReaderState) =
        report(
            domain = DOMAIN,
            subdomain = SETTINGS_DOMAIN,
            page = "ForgetPopup",
            action = "ViewedForgetPopup",
            state = state,
            reportUiMode = false,
        )

    fun onClickedForgetReader(state: CardReaderState) =
        report(
            domain = DOMAIN,
            subdomain = SETTINGS_DOMAIN,
            page = "ForgetPopup",
            action = "ClickedForgetReader",
            state = state,
            reportUiMode = true,
        )

    /**
     * The tipping handlers resolve to the second report overload because they name isTippingOn,
     * isRefundTippingOn, tippingStyle or readerType, which only that overload declares. Here
     * readerType comes from identifierInDirectPair, the same mapping the direct-pair payloads use.
     */
    fun onViewedTippingSettings(
        isTippingOn: Boolean,
        readerModel: ReaderModel
    ) = report(
        domain = "Settings",
        subdomain = "Tipping",
        page = "TippingSettings",
        action = "Viewed",
        isTippingOn = isTippingOn,
        readerType = readerModel.identifierInDirectPair(),
    )

    fun onClickedTippingSettingsReadMore(
        isTippingOn: Boolean,
        readerModel: ReaderModel
    ) = report(
        domain = "Settings",
        subdomain = "Tipping",
        page = "TippingSettings",
        action = "ClickedReadMore",
        isTippingOn = isTippingOn,
        readerType = readerModel.identifierInDirectPair(),
    )

    /**
     * Sends isRefundTippingOn rather than isTippingOn, so the two flags go under separate keys.
     */
    fun onActivateRefundTippingToggled(
        isRefundTippingOn: Boolean,
        readerModel: ReaderModel
    ) = report(
        domain = "Settings",
        subdomain = "Tipping",
        page = "TippingSettings",
        action = "RefundTippingActivated",
        isRefundTippingOn = isRefundTippingOn,
        readerType = readerModel.identifierInDirectPair(),
    )

    /**
     * No flag is passed, so the payload for this event and for the predefined-tip view holds only
     * the SDK version and readerType.
     */
    fun onViewedCustomTipScreen(
        readerModel: ReaderModel
    ) = report(
        domain = "Settings",
        subdomain = "Tipping",
        page = "CustomTip",
        action = "Viewed",
        readerType = readerModel.identifierInDirectPair(),
    )

    fun onViewedPredefinedTipScreen(
        readerModel: ReaderModel
    ) = report(
        domain = "Settings",
        subdomain = "Tipping",
        page = "PredefinedTip",
        action = "Viewed",
        readerType = readerModel.identifierInDirectPair(),
    )

    /**
     * Names optionNumber and errorType, which only the fourth overload declares, so that overload
     * builds the payload. A null value is left out rather than sent.
     */
    fun onFailedEditTipValidation(
        optionNumber: Int,
        errorType: String,
        value: Int?,
        readerModel: ReaderModel
    ) = report(
        domain = "Settings",
        subdomain = "Tipping",
        page = "EditPredefinedTip",
        action = "FailedEditTipValidation",
        optionNumber = optionNumber,
        errorType = errorType,
        value = value,
        readerType = readerModel.identifierInDirectPair(),
    )

    fun onClickedEditTipOptions(
        readerModel: ReaderModel
    ) = report(
        domain = "Settings",
        subdomain = "Tipping",
        page = "PredefinedTip",
        action = "ClickedEditTipOptions",
        readerType = readerModel.identifierInDirectPair(),
    )

    /**
     * The style string goes out under the key style.
     */
    fun onClickedSelectedStyle(
        style: String,
        readerModel: ReaderModel
    ) = report(
        domain = "Settings",
        subdomain = "Tipping",
        page = "TippingSettings",
        action = "ClickedSelectedStyle",
        tippingStyle = style,
        readerType = readerModel.identifierInDirectPair(),
    )

    /**
     * Payment handlers name transactionInfo, so they go to the third overload. Here the selected
     * reader's type, software version and serial are added alongside the purchase fields.
     */
    fun onClickedEraseSignature(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
    ) =
        report(
            domain = PAYMENTS_DOMAIN,
            subdomain = CARD_SUBDOMAIN,
            page = "Card",
            action = ERASED_SIGNATURE_ACTION,
            transactionInfo = info,
            cardReaderInfo = readerInfo,
        )

    /**
     * No reader info is passed, so the payload carries only the purchase fields and the fixed
     * reason.
     */
    fun onClickedCancelPaymentInPinEntrance(
        info: TransactionInfo,
    ) =
        report(
            domain = PAYMENTS_DOMAIN,
            subdomain = CARD_SUBDOMAIN,
            page = "Background",
            action = CANCELLED_BY_USER_ACTION,
            transactionInfo = info,
            reason = PIN_CANCELLED_REASON
        )

    /**
     * Overload for reader settings and pairing. reportUiMode has no default, so every caller must
     * choose it, and tipping calls, which never pass it, cannot match this overload.
     */
    fun report(
        domain: String = DOMAIN,
        subdomain: String,
        page: String,
        action: String,
        state: CardReaderState? = null,
        readerCount: Int? = null,
        directPairData: DirectPairData? = null,
        reportUiMode: Boolean,
    ) {
        // A new object is built per call, so no keys carry over between events.
        val data = JSONObject()
        data.put("sdkVersionV2", SDK_VERSION)

        // readerType here comes from identifier with the reader's capabilities, unlike the
        // direct-pair block below, which uses identifierInDirectPair.
        state?.let { readerState ->
            data.put("readerType", readerState.info.model.identifier(readerState.info.capabilities))
            data.put("serialNumber", readerState.info.serial)
            data.put("connectionState", readerState.toConnectionStateDescription())
        }

        // Added only when a count is given; a count of 0 is still sent.
        readerCount?.let { count ->
            data.put("readersCount", count)
        }

        // This block runs after the state block. If both state and directPairData were given, this
        // readerType would replace the one put above, because JSONObject.put overwrites an
        // existing key.
        directPairData?.let {
            data.put("directPairType", it.type.name)
            data.put("readerType", it.model.identifierInDirectPair())
        }

        // When the flag is false, the uiMode key is left out rather than set to another value.
        if (reportUiMode) {
            data.put("uiMode", UI_MODE)
        }

        // Gdp.Event takes domain, subdomain, page, action and data in this order, and all four
        // overloads pass them the same way.
        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, data))
    }

    /**
     * Overload for tipping settings. Every argument except action is optional, and each null
     * argument leaves its key out of the payload.
     */
    fun report(
        domain: String = "Settings",
        subdomain: String = "Tipping",
        page: String = "TippingSettings",
        action: String,
        state: CardReaderState? = null,
        isTippingOn: Boolean? = null,
        tippingType: String? = null,
        tippingStyle: String? = null,
        readerType: String? = null,
        isRefundTippingOn: Boolean? = null,
    ) {
        val data = JSONObject()
        data.put("sdkVersionV2", SDK_VERSION)

        // Same reader fields as in the settings overload; the explicit readerType argument below
        // can overwrite them.
        state?.let { readerState ->
            data.put("readerType", readerState.info.model.identifier(readerState.info.capabilities))
            data.put("serialNumber", readerState.info.serial)
            data.put("connectionState", readerState.toConnectionStateDescription())
        }

        // These flags are added only when known, so a false flag is sent but a null one is
        // omitted.
        isTippingOn?.let { data.put("isTippingOn", it) }
        isRefundTippingOn?.let { data.put("isRefundTippingOn", it) }
        tippingType?.let { data.put("type", it) }
        tippingStyle?.let { data.put("style", it) }
        // Put after the state block, so an explicit readerType wins over the one derived from the
        // state.
        readerType?.let { data.put("readerType", it) }

        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, data))
    }

    /**
     * Overload for payment events. transactionInfo is required, so every payment payload carries
     * the purchase fields.
     */
    fun report(
        domain: String,
        subdomain: String,
        page: String,
        action: String,
        transactionInfo: TransactionInfo,
        cardReaderInfo: SelectedReaderInfo? = null,
        entryMode: CardEntryMode? = null,
        reason: String? = null,
    ) {
        val data = JSONObject()
        data.put("sdkVersionV2", SDK_VERSION)
        // putPurchaseInfo takes a PurchaseInfo, so passing a TransactionInfo here means
        // TransactionInfo is a subtype of PurchaseInfo.
        data.putPurchaseInfo(transactionInfo)

        cardReaderInfo?.let {
            data.putCardReaderInfo(it)
        }

        // Mapped to EMV, MAGSTRIPE or CONTACTLESS_EMV by toEntryDescription.
        entryMode?.let {
            data.put("entryMode", it.toEntryDescription())
        }

        // The cancel-in-PIN-entry handler uses this to add PinCancelledInApp.
        reason?.let { data.put("reason", it) }

        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, data))
    }

    /**
     * Overload for tip-validation failures. optionNumber and errorType are always sent; value and
     * readerType are sent only when non-null.
     */
    fun report(
        domain: String = "Settings",
        subdomain: String = "Tipping",
        page: String,
        action: String,
        optionNumber: Int,
        errorType: String,
        value: Int?,
        readerType: String?,
    ) {
        val data = JSONObject()
        data.put("sdkVersionV2", SDK_VERSION)
        data.put("optionNumber", optionNumber)
        data.put("errorType", errorType)
        value?.let { data.put("value", it) }
        readerType?.let { data.put("readerType", it) }

        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, data))
    }

    /**
     * An exhaustive when without else over the three reader states, so a new state must be mapped
     * here before the code compiles.
     */
    fun CardReaderState.toConnectionStateDescription(): String =
        when (this) {
            is CardReaderState.Disconnected -> "DISCONNECTED"
            is CardReaderState.Sleeping -> "SLEEPING"
            is CardReaderState.Connected -> "CONNECTED"
        }

    /**
     * Chip maps to EMV, Magstripe to MAGSTRIPE and Contactless to CONTACTLESS_EMV, taken from the
     * constants above.
     */
    fun CardEntryMode.toEntryDescription(): String =
        when (this) {
            CardEntryMode.Chip -> EMV_ENTRY_MODE
            CardEntryMode.Magstripe -> MAGSTRIPE_ENTRY_MODE
            CardEntryMode.Contactless -> CONTACTLESS_ENTRY_MODE
        }

    /**
     * Writes the same readerType and serialNumber keys as the state block in report, plus
     * readerVersion from the software info, but no connectionState.
     */
    fun JSONObject.putCardReaderInfo(info: SelectedReaderInfo) {
        put("readerType", info.model.identifier(info.capabilities))
        put("readerVersion", info.software.softwareVersionName)
        put("serialNumber", info.serial)
    }

    /**
     * The session id and amount are always written.
     */
    fun JSONObject.putPurchaseInfo(info: PurchaseInfo) {
        put("paymentSessionId", info.id)
        // putOpt skips the reference when its id is null, so the key is absent instead of set to
        // null.
        putOpt("reference", info.reference.id)
        put("amount", info.amount())
    }
}
