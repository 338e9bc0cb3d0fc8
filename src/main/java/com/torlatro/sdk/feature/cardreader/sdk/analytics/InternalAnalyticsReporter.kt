/*
 * Defines the analytics events that the reader list, direct-pairing, payment and tipping screens
 * send through a single report call, and a factory that wraps an Analytics instance in
 * InternalAnalyticsReporterImpl. Each Event subtype carries only the data its screen has at hand:
 * reader states, pairing data, transaction info or the reader model. The private constants below
 * give the domain, page, action and key names as plain strings.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData

/**
 * Reports what the user does on the SDK's reader, payment and tipping screens.
 */
internal interface InternalAnalyticsReporter {
    /**
     * Takes one event per user action. The Event subtype alone says what happened, and its
     * properties carry the details.
     */
    fun report(event: Event)

    /**
     * Event is sealed, so a when over Event that has no else branch must list every subtype, and
     * adding a subtype forces each such when to handle it. toString returns only the simple class
     * name, so ViewedReaderList with three states prints as ViewedReaderList, with no field
     * values.
     */
    sealed class Event {
        override fun toString(): String = javaClass.simpleName

        // These objects carry no data, so every report of the same click passes the same instance.
        object ClickedBuyReader : Event()
        object ClickedBuyReaderInHelpView : Event()
        object ClickedContactSupport : Event()

        // Nothing here checks the list, so an event with an empty list is as valid as one with
        // many states.
        class ViewedReaderList(val states: List<CardReaderState>) : Event()
        class ViewedReaderDetails(val state: CardReaderState) : Event()
        class ViewedForgetPopup(val state: CardReaderState) : Event()
        class ClickedForgetReader(val state: CardReaderState) : Event()

        // These four events belong to the direct-pair flow, and each one carries the
        // DirectPairData that started it.
        class ViewedDirectPairPoweredOff(val directPairData: DirectPairData) : Event()
        class ViewedReaderAlreadyConnected(val directPairData: DirectPairData) : Event()
        class ClickedConnectNewReader(val directPairData: DirectPairData) : Event()
        class ClickedKeepCurrentReader(val directPairData: DirectPairData) : Event()

        // Payment-screen events carry the TransactionInfo. ErasedSignature also carries the
        // selected reader's info.
        class ErasedSignature(val info: TransactionInfo, val readerInfo: SelectedReaderInfo) : Event()
        class ClickedCancelPaymentInPinEntrance(val info: TransactionInfo) : Event()

        // Each tipping event carries the ReaderModel. The toggle Booleans are the values captured
        // when the event object is built.
        class ViewedTippingSettings(val isTippingOn: Boolean, val readerModel: ReaderModel) : Event()
        class ClickedTippingSettingsReadMore(val isTippingOn: Boolean, val readerModel: ReaderModel) : Event()
        class ActivateRefundTippingToggled(val isRefundTippingOn: Boolean, val readerModel: ReaderModel) : Event()
        class ViewedCustomTipScreen(val readerModel: ReaderModel) : Event()
        class ViewedPredefinedTipScreen(val readerModel: ReaderModel) : Event()
        class ClickedEditTipOptions(val readerModel: ReaderModel) : Event()
        // value is nullable, so the event can be built without a number. optionNumber and
        // errorType are passed through unchecked.
        class FailedEditTipValidation(val optionNumber: Int, val errorType: String, val value: Int?, val readerModel: ReaderModel) : Event()
        class ClickedSelectedStyle(val style: String, val readerModel: ReaderModel) : Event()
    }

    companion object {
        /**
         * Each call builds a new InternalAnalyticsReporterImpl around the given Analytics. initSdk
         * calls it once and hands that instance to the impl.
         */
        fun create(analytics: Analytics): InternalAnalyticsReporter = InternalAnalyticsReporterImpl(analytics)
    }
}

/**
 * DOMAIN_SETTINGS and SUB_DOMAIN_SETTINGS hold the same string, Settings.
 */
private const val DOMAIN_CARD_READER = "CardReader"
private const val DOMAIN_PAYMENTS = "Payments"
private const val DOMAIN_SETTINGS = "Settings"

/**
 * These are card entry-mode names, kept as the exact strings given here.
 */
private const val ENTRY_MODE_CONTACTLESS = "CONTACTLESS_EMV"
private const val ENTRY_MODE_MAGSTRIPE = "MAGSTRIPE"
private const val ENTRY_MODE_EMV = "EMV"

private const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
private const val KEY_PAYMENT_REFERENCE = "reference"
private const val KEY_PAYMENT_METHOD = "entryMode"
private const val KEY_PAYMENT_AMOUNT = "amount"

private const val KEY_SDK_VERSION = "sdkVersionV2"

/**
 * KEY_READER_SERIAL_NUMBER and KEY_SERIAL_NUMBER hold the same string, so either constant yields
 * the key serialNumber.
 */
private const val KEY_READER_SERIAL_NUMBER = "serialNumber"
private const val KEY_READER_SOFTWARE_VERSION = "readerVersion"
private const val KEY_READER_COUNT = "readersCount"
private const val KEY_DIRECT_PAIR_TYPE = "directPairType"
private const val KEY_SERIAL_NUMBER = "serialNumber"
private const val KEY_READER_TYPE = "readerType"

private const val KEY_FAILURE_REASON = "reason"
private const val SUB_DOMAIN_CARD = "Card"
private const val SUB_DOMAIN_PAIRING = "Pairing"
private const val SUB_DOMAIN_SETTINGS = "Settings"
private const val SUB_DOMAIN_TIPPING = "Tipping"




private const val PAGE_BACKGROUND = "Background"
private const val PAGE_CARD = "Card"
private const val PAGE_READER_LIST = "ReaderList"
private const val PAGE_READER_DETAILS = "ReaderDetails"
private const val PAGE_WIZARD = "Wizard"
private const val PAGE_DIRECT_PAIR = "DirectPair"
private const val PAGE_HELP_VIEW = "HelpView"
private const val PAGE_FORGET_POPUP = "ForgetPopup"

private const val ACTION_VIEWED = "Viewed"
private const val ACTION_CANCELLED_BY_USER = "CancelledByUser"

/**
 * Most of these values equal the simple name of the matching Event subtype, which is also what
 * Event.toString returns. ACTION_CLICKED_FORGET_POPUP holds ClickedForgetReader, and the
 * powered-off value differs from the ViewedDirectPairPoweredOff class name.
 */
private const val ACTION_VIEWED_READER_LIST = "ViewedReaderList"
private const val ACTION_CLICKED_CONTACT_SUPPORT = "ClickedContactSupport"
private const val ACTION_CLICKED_BUY_READER = "ClickedBuyReader"
private const val ACTION_VIEWED_READER_DETAILS = "ViewedReaderDetails"
private const val ACTION_CLICKED_CONNECT_NEW_READER = "ClickedConnectNewReader"
private const val ACTION_VIEWED_READER_ALREADY_CONNECTED =
    "ViewedReaderAlreadyConnected"
private const val ACTION_CLICKED_KEEP_CURRENT_READER = "ClickedKeepCurrentReader"
private const val ACTION_CLICKED_FORGET_POPUP = "ClickedForgetReader"
private const val ACTION_VIEWED_DIRECT_PAIR_POWER_OFF = "ViewedDirectPairReaderPoweredOff"
private const val ACTION_VIEWED_FORGET_POPUP = "ViewedForgetPopup"

private const val ACTION_ERASED_SIGNATURE = "ErasedSignature"

private const val PAGE_TIPPING_SETTINGS = "TippingSettings"
private const val PAGE_EDIT_PREDEFINED_TIP = "EditPredefinedTip"
private const val PAGE_PREDEFINED_TIP = "PredefinedTip"
private const val PAGE_CUSTOM_TIP = "CustomTip"

private const val ACTION_CLICKED_READ_MORE_TIPPING = "ClickedReadMore"
/**
 * RefundTippingActivated differs from the ActivateRefundTippingToggled class name, so it can't be
 * taken from Event.toString.
 */
private const val ACTION_ACTIVATED_REFUND_TIPPING = "RefundTippingActivated"
private const val ACTION_CLICKED_SELECTED_STYLE = "ClickedSelectedStyle"
private const val ACTION_CLICKED_EDIT_PREDEFINED_OPTIONS = "ClickedEditTipOptions"
private const val ACTION_FAILED_EDIT_TIP_VALIDATION = "FailedEditTipValidation"


private const val KEY_TIPPING_STYLE = "style"
/**
 * These three key strings equal the property names optionNumber, errorType and value of
 * FailedEditTipValidation.
 */
private const val KEY_PREDEFINED_OPTION_ERROR_TYPE = "errorType"
private const val KEY_PREDEFINED_OPTION_VALUE = "value"
private const val KEY_PREDEFINED_OPTION_NUMBER = "optionNumber"
/**
 * These strings equal the isTippingOn and isRefundTippingOn property names of the tipping events.
 */
private const val KEY_IS_TIPPING_ON = "isTippingOn"
private const val KEY_IS_REFUND_TIPPING_ON = "isRefundTippingOn"
private const val KEY_TIPPING_TYPE = "type"
private const val KEY_CONNECTION_STATE = "connectionState"
/**
 * KEY_READER_IDENTIFIER holds readerType, the same string as KEY_READER_TYPE.
 */
private const val KEY_READER_IDENTIFIER = "readerType"
