/*
 * Defines the public contract of a card-reader payment: a Transaction has an id and a reference,
 * publishes its current State through a state holder, and takes input only as Action values passed
 * to action(). State is a sealed hierarchy whose variants carry the data a client needs at each
 * step: payment configuration and reader choice, reader updates, gratuity, installments,
 * accessibility, card entry, PIN and signature, then approval, failure and completion.
 * BluetoothDisabled, LoadingPaymentInfo and the two failure states hold a PurchaseInfo, and every
 * other state with data holds a TransactionInfo. Fields marked internal stay hidden from SDK
 * users. The result payload interfaces describe what a payment reports, and the companion's create
 * builds a TransactionImpl that uses the platform clock.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import com.torlatro.sdk.Amount
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.Platform
import java.util.UUID

/**
 * Callers never change the state directly; they send an Action to action() and observe the result
 * through the state holder, so all input enters through that one method.
 */
interface Transaction {
    /**
     * Both identifiers are passed unchanged from create's id and reference arguments;
     * ResultPayload also exposes a reference of the same TransactionReference type.
     */
    val reference: TransactionReference
    val id: UUID

    /**
     * Being sealed lets readerInfoOrNull and readerOrNull use when expressions with no else
     * branch, so adding a subclass requires a branch in both. Each subclass overrides toString
     * with a fixed label, so logs show the step name rather than an object hash. Only
     * ReaderUpdating, UpdateFailed and PinEntrance add a field to that label.
     */
    sealed class State {
        /**
         * A singleton that carries no data, so code matches it with `is` or identity, and every
         * transaction shares the same instance.
         */
        object Initial : State() {
            override fun toString(): String {
                return "Initial"
            }
        }

        /**
         * The only state that has a readerInfo but no Reader; readerInfo is nullable here and
         * holds a PurchaseInfo rather than a TransactionInfo, so this state can be built before
         * any reader or transaction info exists.
         */
        class BluetoothDisabled(val readerInfo: SelectedReaderInfo?, val info: PurchaseInfo) : State() {
            override fun toString(): String {
                return "BluetoothDisabled"
            }
        }

        /**
         * directPairUri defaults to null; NoReaderAvailable and LoadingReaders have the same
         * optional field, so a direct-pair URI can be passed on between these three states.
         */
        class LoadingPaymentInfo(val info: PurchaseInfo, val directPairUri: String? = null) : State() {
            override fun toString(): String {
                return "LoadingPaymentInfo"
            }
        }

        /**
         * excludedReaders is internal, so SDK users see only info and directPairUri. The same
         * Set<String> field appears in NoReaderAvailable, LoadingReaders, SelectReader,
         * ReservingReader, WaitingReaderConnected and WaitingReaderTurnedOn, and in no state
         * declared after them.
         */
        class NoReaderAvailable(
            val info: TransactionInfo,
            internal val excludedReaders: Set<String>,
            val directPairUri: String? = null
        ) : State() {
            override fun toString(): String {
                return "NoReaderAvailable"
            }
        }

        class LoadingReaders(
            val info: TransactionInfo,
            internal val excludedReaders: Set<String>,
            val directPairUri: String? = null
        ) : State() {
            override fun toString(): String {
                return "LoadingReaders"
            }
        }

        /**
         * Exposes the readers list to the client; the matching Action.SelectReader carries only a
         * String tag, not an AvailableReader.
         */
        class SelectReader(
            val info: TransactionInfo,
            val readers: List<AvailableReader>,
            internal val excludedReaders: Set<String>
        ) : State() {
            override fun toString(): String {
                return "SelectReader"
            }
        }

        /**
         * The first state in readerOrNull's order to hold a non-null Reader; it also keeps
         * excludedReaders, so both values must be copied into any state that follows it.
         */
        class ReservingReader(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val excludedReaders: Set<String>,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "ReservingReader"
            }
        }

        /**
         * configuring defaults to false, so callers that omit it build a non-configuring wait.
         * timeoutAt is internal, and this state and WaitingReaderTurnedOn are the only ones that
         * carry such a timing value.
         */
        class WaitingReaderConnected(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val excludedReaders: Set<String>,
            internal val timeoutAt: Long,
            internal val reader: Reader,
            val configuring: Boolean = false
        ) : State() {
            override fun toString(): String {
                return "WaitingReaderConnected"
            }
        }

        /**
         * Has the same fields as WaitingReaderConnected except configuring, including the internal
         * timeoutAt and excludedReaders.
         */
        class WaitingReaderTurnedOn(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val excludedReaders: Set<String>,
            internal val timeoutAt: Long,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "WaitingReaderTurnedOn"
            }
        }

        /**
         * Unlike the waiting states, it carries no excludedReaders and no timeoutAt; only info,
         * readerInfo and the Reader remain.
         */
        class WakingUpReader(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "WakingUpReader"
            }
        }

        /**
         * progress is a Double and is printed in the label, so a progress of 0.5 logs as
         * "ReaderUpdating [0.5]".
         */
        class ReaderUpdating(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val progress: Double,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "ReaderUpdating [${progress}]"
            }
        }

        /**
         * The label embeds the error's own toString, so what appears inside the brackets depends
         * on UpdateReaderError's string form.
         */
        class UpdateFailed(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val error: UpdateReaderError,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "UpdateFailed [${error}]"
            }
        }

        /**
         * Carries only info, readerInfo and Reader; a separate RebootTimeout action exists, but
         * this state itself has no timing field.
         */
        class ReaderRebooting(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "ReaderRebooting"
            }
        }

        /**
         * Same three fields as Initializing, Canceling, CancelingGratuity and WakingUpReader;
         * these states differ only by type.
         */
        class Preparing(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "Preparing"
            }
        }

        /**
         * Besides the gratuity parameters (mode, maxPercentage as an Int, allowCents), this and
         * PresentCard are the only states that expose availableAccessibilityModes.
         */
        class WaitingForGratuity(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            internal val reader: Reader,
            val availableAccessibilityModes: List<AccessibilityModeType>
        ) : State() {
            override fun toString(): String {
                return "WaitingForGratuity"
            }
        }

        /**
         * gratuity is a nullable Long here, while Action.SelectGratuity requires a non-null Long;
         * isFromPreset is carried in both.
         */
        class SelectingGratuity(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            val gratuity: Long?,
            val isFromPreset: Boolean,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "SelectingGratuity"
            }
        }

        /**
         * Keeps the requested mode next to the GratuityValueError, so a client can prompt again in
         * the same mode.
         */
        class WrongGratuityValue(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            val error: GratuityValueError,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "WrongGratuityValue"
            }
        }

        /**
         * Keeps the requested mode even though gratuity is not supported, so a client can still
         * show which kind of request was made.
         */
        class GratuityNotSupported(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "GratuityNotSupported"
            }
        }

        class CancelingGratuity(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "CancelingGratuity"
            }
        }

        /**
         * Shows the installment options; the matching Action.SelectInstallment carries a whole
         * InstallmentOption, not an index into this list.
         */
        class SelectInstallment(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val options: List<InstallmentOption>,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "SelectInstallment"
            }
        }

        /**
         * option is internal, so clients cannot read the chosen installment back from this state;
         * they have only the option they sent.
         */
        class SelectingInstallment(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val option: InstallmentOption,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "SelectingInstallment"
            }
        }

        class Initializing(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "Initializing"
            }
        }

        /**
         * Along with WaitingForGratuity, this is where availableAccessibilityModes is offered;
         * choosing one is done with Action.SelectAccessibilityMode.
         */
        class PresentCard(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val availableAccessibilityModes: List<AccessibilityModeType>,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "PresentCard"
            }
        }

        /**
         * The accessibility states form a group: this one holds only the chosen mode,
         * AccessibilityConfiguration adds the list of possible configs,
         * ConfiguringAccessibilityMode holds the single chosen config, and
         * CancelingAccessibilityMode holds none of them.
         */
        class PreparingAccessibilityConfiguration(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val accessibilityMode: AccessibilityModeType,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "PreparingAccessibilityConfiguration"
            }
        }

        /**
         * configuration is a list of AccessibilityModeConfig values; a client picks one and sends
         * it back whole in Action.ConfigureAccessibilityMode.
         */
        class AccessibilityConfiguration(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val accessibilityMode: AccessibilityModeType,
            val configuration: List<AccessibilityModeConfig>,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "AccessibilityConfiguration"
            }
        }

        class ConfiguringAccessibilityMode(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val accessibilityMode: AccessibilityModeType,
            val accessibilityConfiguration: AccessibilityModeConfig,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "ConfiguringAccessibilityMode"
            }
        }

        /**
         * Its log label is "CancelAccessibilityMode", without the "ing", so log searches must use
         * that text.
         */
        class CancelingAccessibilityMode(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "CancelAccessibilityMode"
            }
        }

        /**
         * The first state declared with cardEntryMode. Every card state declared after it up to
         * Completed carries it too, except Canceling, which has only info, readerInfo and Reader.
         */
        class CardPresented(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "CardPresented"
            }
        }

        /**
         * apps is a List<CardPaymentApp>; the matching Action.SelectPaymentsApp carries an Int
         * appIndex rather than the app, while SelectingPaymentApp holds the CardPaymentApp itself.
         */
        class PaymentAppList(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val apps: List<CardPaymentApp>,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "PaymentAppList"
            }
        }

        class SelectingPaymentApp(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val app: CardPaymentApp,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "SelectingPaymentApp"
            }
        }

        /**
         * digits is an Int printed in the label, so a value of 4 logs as "PinEntrance [4]";
         * canSkipPin is also carried by WrongPinEntered.
         */
        class PinEntrance(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val canSkipPin: Boolean,
            val digits: Int,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "PinEntrance [${digits}]"
            }
        }

        /**
         * lastAttempt and canSkipPin are independent Booleans, and the log label is the shorter
         * "WrongPin".
         */
        class WrongPinEntered(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val lastAttempt: Boolean,
            val canSkipPin: Boolean,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "WrongPin"
            }
        }

        class Authorizing(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "Authorizing"
            }
        }

        /**
         * The only state that exposes CardInfo and MerchantInfo; a client sends the captured
         * signature back with Action.UploadSignature.
         */
        class RequireSignature(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val cardInfo: CardInfo,
            val merchantInfo: MerchantInfo,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "RequireSignature"
            }
        }

        /**
         * signature is internal, so the Signature passed in through Action.UploadSignature cannot
         * be read back by clients from this state.
         */
        class UploadingSignature(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            internal val signature: Signature,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "UploadingSignature"
            }
        }

        /**
         * result is the public TransactionResultPayload, while payload stays internal.
         * ApprovedScreenDisplaying, ApprovedScreenDisplayed and Completed carry the same pair, and
         * RemoveCard keeps only payload, so any state built from RemoveCard cannot take result
         * from it.
         */
        class Approved(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val result: TransactionResultPayload,
            internal val payload: TransactionApprovedPayload,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "Approved"
            }
        }

        /**
         * Field-for-field identical to Approved and ApprovedScreenDisplayed; only the type tells
         * these three steps apart.
         */
        class ApprovedScreenDisplaying(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val result: TransactionResultPayload,
            internal val payload: TransactionApprovedPayload,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "ApprovedScreenDisplaying"
            }
        }

        class ApprovedScreenDisplayed(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val result: TransactionResultPayload,
            internal val payload: TransactionApprovedPayload,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "ApprovedScreenDisplayed"
            }
        }

        /**
         * Drops result but keeps the internal payload, so it is the one post-approval state
         * without a public result.
         */
        class RemoveCard(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            internal val payload: TransactionApprovedPayload,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "RemoveCard"
            }
        }

        /**
         * Carries no cardEntryMode, so cancelling can be represented from states before or after a
         * card is presented.
         */
        class Canceling(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            internal val reader: Reader
        ) : State() {
            override fun toString(): String {
                return "Canceling"
            }
        }

        /**
         * reader is a public val here, unlike the internal reader in the states before it, so SDK
         * users can reach the Reader from a completed transaction.
         */
        class Completed(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val result: TransactionResultPayload,
            internal val payload: TransactionApprovedPayload,
            val reader: Reader,
        ) : State() {
            override fun toString(): String {
                return "Completed"
            }
        }

        /**
         * Uses PurchaseInfo and nullable readerInfo and reader, so a failure can be built at any
         * step, even before a reader is chosen or a TransactionInfo exists; reader is public, as
         * in Completed.
         */
        class Failed(
            val readerInfo: SelectedReaderInfo?,
            val info: PurchaseInfo,
            val reason: TransactionFailureReason,
            val reader: Reader?,
        ) : State() {
            override fun toString(): String {
                return "Failed"
            }
        }

        /**
         * Has the same four fields as Failed, so all of Failed's values can be copied into it.
         */
        class CompletingFailedTransaction(
            val readerInfo: SelectedReaderInfo?,
            val info: PurchaseInfo,
            val reason: TransactionFailureReason,
            val reader: Reader?,
        ) : State() {
            override fun toString(): String {
                return "CompletingFailedTransaction"
            }
        }
    }

    /**
     * Actions are the only input to action(). Variants without data are objects, and variants with
     * data are classes. As with State, each overrides toString with a log label. Some labels add a
     * field value, and some differ from the class name.
     */
    sealed class Action {
        class Start(val info: PurchaseInfo) : Action() {
            override fun toString(): String {
                return "Start"
            }
        }

        /**
         * Logs as "PaymentInfo", not under its class name, and prints none of the configuration.
         */
        class PaymentConfigValue(val config: PaymentConfiguration) : Action() {
            override fun toString(): String {
                return "PaymentInfo"
            }
        }

        object NoPaymentConfig : Action() {
            override fun toString(): String {
                return "NoPaymentConfig"
            }
        }

        /**
         * Only the list size reaches the log, so three readers log as "AvailableReaders [3]" and
         * no reader details are printed.
         */
        class AvailableReaders(val readers: List<AvailableReader>) : Action() {
            override fun toString(): String {
                return "AvailableReaders [${readers.size}]"
            }
        }

        /**
         * Unlike most actions, the full uri string is printed in the log label.
         */
        class DirectPair(val uri: String) : Action() {
            override fun toString(): String {
                return "DirectPair [${uri}]"
            }
        }

        /**
         * Logs as "NotAuthenticated", so log searches for this action must use that text rather
         * than the class name.
         */
        object NotInitialized : Action() {
            override fun toString(): String {
                return "NotAuthenticated"
            }
        }

        /**
         * toString reads option.cardType and option.installments, so both are printed each time
         * the action is logged.
         */
        class SelectInstallment(val option: InstallmentOption) : Action() {
            override fun toString(): String {
                return "SelectInstallment [${option.cardType}, ${option.installments}]"
            }
        }

        /**
         * Shares its simple name with State.SelectReader, as SelectInstallment and
         * BluetoothDisabled also do, so code that handles both hierarchies must qualify them as
         * Action.X or State.X.
         */
        class SelectReader(val tag: String) : Action() {
            override fun toString(): String {
                return "SelectReader [${tag}]"
            }
        }

        /**
         * gratuity is a non-null Long here, though SelectingGratuity stores it as Long?; none of
         * these fields appear in the log label.
         */
        class SelectGratuity(
            val gratuity: Long,
            val mode: GratuityRequestType,
            val isFromPreset: Boolean
        ) : Action() {
            override fun toString(): String {
                return "SelectGratuity"
            }
        }


        object CancelGratuity : Action() {
            override fun toString(): String {
                return "CancelGratuity"
            }
        }

        /**
         * Carries the Signature that UploadingSignature then keeps as an internal field.
         */
        class UploadSignature(val signature: Signature) : Action() {
            override fun toString(): String {
                return "UploadSignature"
            }
        }

        /**
         * Wraps a ReaderState so reader events arrive through the same action() path as user
         * input; the label embeds the state's toString.
         */
        class UpdateReaderState(val state: ReaderState) : Action() {
            override fun toString(): String {
                return "UpdateReaderState [${state}]"
            }
        }

        /**
         * An object with no payload; any deadline it relates to must be kept elsewhere, since the
         * action carries none.
         */
        object RebootTimeout : Action() {
            override fun toString(): String {
                return "RebootTimeout"
            }
        }

        /**
         * Has the same name as the State variant; this object carries no data, while
         * State.BluetoothDisabled holds readerInfo and a PurchaseInfo.
         */
        object BluetoothDisabled : Action() {
            override fun toString(): String {
                return "BluetoothDisabled"
            }
        }

        /**
         * A bare signal with no payload, in contrast to the nullable
         * ReaderConnectionAvailabilityChecker passed to create.
         */
        object ReaderConnectionAvailable : Action() {
            override fun toString(): String {
                return "ReaderConnectionAvailable"
            }
        }

        /**
         * appIndex is a plain Int with no range check here; the label omits it.
         */
        class SelectPaymentsApp(val appIndex: Int) : Action() {
            override fun toString(): String {
                return "SelectPaymentsApp"
            }
        }

        /* Accessibility modes actions */

        class SelectAccessibilityMode(val mode: AccessibilityModeType) : Action() {
            override fun toString(): String {
                return "SelectAccessibilityMode"
            }
        }

        /**
         * Sends back one AccessibilityModeConfig, matching the single config held by
         * State.ConfiguringAccessibilityMode; SelectAccessibilityMode and
         * CancelAccessibilityConfiguration complete the accessibility actions.
         */
        class ConfigureAccessibilityMode(val configuration: AccessibilityModeConfig) : Action() {
            override fun toString(): String {
                return "ConfigureAccessibilityMode"
            }
        }

        object CancelAccessibilityConfiguration : Action() {
            override fun toString(): String {
                return "CancelAccessibilityConfiguration"
            }
        }

        /**
         * General cancel with no payload; gratuity and accessibility have their own cancel
         * actions, CancelGratuity and CancelAccessibilityConfiguration.
         */
        object Cancel : Action() {
            override fun toString(): String {
                return "Cancel"
            }
        }

        /**
         * Carries no data, and its name matches the CompletingFailedTransaction state, which holds
         * the same fields as Failed.
         */
        object CompleteFailedTransaction : Action() {
            override fun toString(): String {
                return "CompleteFailedTransaction"
            }
        }
    }

    /**
     * Written with its full package because inside this interface the plain name State means the
     * nested sealed class; the type argument here is that nested Transaction.State.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * Returns nothing, so the effect of an action can be seen only through the state holder.
     */
    fun action(action: Action)

    /**
     * Marker interface for any payment result payload
     */
    interface TransactionResultPayload : Parcelable

    /**
     * Interface describing payment result API
     */
    interface ResultPayload : TransactionResultPayload {
        /**
         * Every property is non-null except mxPaymentMethodCode and gratuityAmount. Because it
         * extends TransactionResultPayload, an instance can be stored in the result field of
         * Approved, ApprovedScreenDisplaying, ApprovedScreenDisplayed or Completed.
         */
        val amount: Long
        val applicationIdentifier: String
        val applicationName: String
        val authorizationCode: String
        val localTransactionId: String
        val cardholderVerificationMethod: String
        val referenceNumber: String
        val transactionId: String
        val tvr: String
        val tsi: String
        val maskedPan: String
        val panHash: String
        val cardIssuingBank: String
        val cardType: String
        val reference: TransactionReference
        val mxFiid: String
        val mxPaymentMethodCode: Int?
        val mxCardType: String
        val cardPaymentEntryMode: String
        val gratuityAmount: Long?
        val nrOfInstallments: Int
        val installmentAmount: Long
    }

    /**
     * Interface describing payment result API
     */
    interface ForwardResultPayload : Parcelable {
        /**
         * Extends only Parcelable, not TransactionResultPayload, so the compiler rejects it as a
         * state's result. Only amount and transactionId are non-null, and approved is a nullable
         * Boolean.
         */
        val amount: Long
        val authorizationCode: String?
        val localTransactionId: String?
        val cardholderVerificationMethod: String?
        val transactionId: String
        val tvr: String?
        val tsi: String?
        val maskedPan: String?
        val cardType: String?
        val cardPaymentEntryMode: String?
        val referenceNumber: String?
        val gratuityAmount: Long?
        val reference: TransactionReference?
        val approved: Boolean?
        val applicationIdentifier: String?
        val applicationName: String?
    }

    /**
     * Interface describing payment result API
     */
    interface PayPalResultPayload : TransactionResultPayload {
        /**
         * Every property is nullable, and amount is an Amount? rather than the Long used by the
         * other two payload interfaces.
         */
        val amount: Amount?
        val authorizationCode: String?
        val tvr: String?
        val tsi: String?
        val cardPaymentEntryMode: String?
        val cardholderVerificationMethod: String?
        val cardType: String?
        val applicationIdentifier: String?
        val applicationName: String?
        val maskedPan: String?
        val isOffline: Boolean?
        val maximumCaptureThreshold: Amount?
        val authorizationAdjustmentEligibility: Boolean?
        val postOnlineAuthError: String?
        val cardLastDigits: String?
    }

    /**
     * create is internal, so only code in this module can build a Transaction. Its parameter order
     * differs from TransactionImpl's: reporter comes before readersProviderHolder and translations
     * third. Changing either list means checking each positional argument by hand. The clock is
     * always Platform.clock, and readerConnectionAvailabilityChecker is passed through even when
     * null.
     */
    companion object {
        internal fun create(
            id: UUID,
            reference: TransactionReference,
            paymentConfigState: com.torlatro.sdk.commons.state.State<PaymentConfigurationManager.State>,
            readersProviderHolder: AvailableReadersProvider,
            reporter: TransactionAnalyticsReporter,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            paymentMethodValidator: PaymentMethodValidator,
            offlineTransactionValidator: OfflineTransactionValidator,
            gratuityValidator: CardGratuityValidator,
            translations: Translations,
            eventsLoop: EventsLoop,
        ): Transaction = TransactionImpl(
            id,
            reference,
            paymentConfigState,
            reporter,
            readersProviderHolder,
            translations,
            clock = Platform.clock,
            readerConnectionAvailabilityChecker,
            paymentMethodValidator,
            offlineTransactionValidator,
            gratuityValidator,
            eventsLoop = eventsLoop
        )
    }
}

/*
 * Extracts the selected reader's info and the reader object from whichever Transaction.State
 * variant is current, and supplies the lazily created logger for transaction code. The two
 * extension functions are exhaustive `when` expressions over the same state list and differ in
 * exactly one branch. Early states (Initial through NoReaderAvailable) carry neither value.
 * BluetoothDisabled carries reader info but no Reader, and every state from ReservingReader onward
 * carries both. Callers therefore get null for reader info only before selection, but must also
 * expect a null Reader while Bluetooth is disabled.
 */

/**
 * File-private, so only code in this file can read it; changing the 20 here changes every use of
 * it.
 */
private const val READER_WAITING_TIMEOUT_SEC = 20
/**
 * Built on first access through Log["Transaction"] and then cached by `lazy`, so every later read
 * returns the same instance; being an extension on Log.Companion, it is reached as Log.transaction
 * anywhere in the module.
 */
internal val Log.Companion.transaction: Log by lazy { Log["Transaction"] }

/**
 * Returns the state's readerInfo for every state from BluetoothDisabled onward and null for the
 * five states that come before a reader is chosen; for example SelectReader gives null while
 * WaitingReaderConnected gives its readerInfo.
 */
internal fun Transaction.State.readerInfoOrNull(): SelectedReaderInfo? {
    // Used as an expression with no else branch, so the compiler rejects this function once a new
    // State subtype is added without its own branch here.
    return when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.BluetoothDisabled -> readerInfo
        is Transaction.State.ReservingReader -> readerInfo
        is Transaction.State.WaitingReaderConnected -> readerInfo
        is Transaction.State.WaitingReaderTurnedOn -> readerInfo
        is Transaction.State.ReaderUpdating -> readerInfo
        is Transaction.State.UpdateFailed -> readerInfo
        is Transaction.State.ReaderRebooting -> readerInfo
        is Transaction.State.WakingUpReader -> readerInfo
        is Transaction.State.SelectInstallment -> readerInfo
        is Transaction.State.SelectingInstallment -> readerInfo
        is Transaction.State.Preparing -> readerInfo
        is Transaction.State.WaitingForGratuity -> readerInfo
        is Transaction.State.GratuityNotSupported -> readerInfo
        is Transaction.State.CancelingGratuity -> readerInfo
        is Transaction.State.SelectingGratuity -> readerInfo
        is Transaction.State.WrongGratuityValue -> readerInfo
        is Transaction.State.Initializing -> readerInfo
        is Transaction.State.PresentCard -> readerInfo
        is Transaction.State.CardPresented -> readerInfo
        is Transaction.State.PreparingAccessibilityConfiguration -> readerInfo
        is Transaction.State.AccessibilityConfiguration -> readerInfo
        is Transaction.State.ConfiguringAccessibilityMode -> readerInfo
        is Transaction.State.CancelingAccessibilityMode -> readerInfo
        is Transaction.State.PaymentAppList -> readerInfo
        is Transaction.State.SelectingPaymentApp -> readerInfo
        is Transaction.State.PinEntrance -> readerInfo
        is Transaction.State.WrongPinEntered -> readerInfo
        is Transaction.State.Authorizing -> readerInfo
        is Transaction.State.RequireSignature -> readerInfo
        is Transaction.State.UploadingSignature -> readerInfo
        is Transaction.State.RemoveCard -> readerInfo
        is Transaction.State.Canceling -> readerInfo
        is Transaction.State.Approved -> readerInfo
        is Transaction.State.ApprovedScreenDisplaying -> readerInfo
        is Transaction.State.ApprovedScreenDisplayed -> readerInfo
        is Transaction.State.Completed -> readerInfo
        is Transaction.State.Failed -> readerInfo
        is Transaction.State.CompletingFailedTransaction -> readerInfo
    }
}

/**
 * Mirrors readerInfoOrNull except that BluetoothDisabled also yields null, so ReservingReader is
 * the first state returning a Reader; a non-null readerInfoOrNull result does not guarantee a
 * non-null Reader.
 */
internal fun Transaction.State.readerOrNull(): Reader? {
    // Keep the null/non-null split here consistent with readerInfoOrNull when adding or moving
    // states; only BluetoothDisabled may differ between the two.
    return when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.BluetoothDisabled -> null
        is Transaction.State.ReservingReader -> reader
        is Transaction.State.WaitingReaderConnected -> reader
        is Transaction.State.WaitingReaderTurnedOn -> reader
        is Transaction.State.ReaderUpdating -> reader
        is Transaction.State.UpdateFailed -> reader
        is Transaction.State.ReaderRebooting -> reader
        is Transaction.State.WakingUpReader -> reader
        is Transaction.State.SelectInstallment -> reader
        is Transaction.State.SelectingInstallment -> reader
        is Transaction.State.Preparing -> reader
        is Transaction.State.WaitingForGratuity -> reader
        is Transaction.State.GratuityNotSupported -> reader
        is Transaction.State.CancelingGratuity -> reader
        is Transaction.State.SelectingGratuity -> reader
        is Transaction.State.WrongGratuityValue -> reader
        is Transaction.State.Initializing -> reader
        is Transaction.State.PresentCard -> reader
        is Transaction.State.CardPresented -> reader
        is Transaction.State.PreparingAccessibilityConfiguration -> reader
        is Transaction.State.AccessibilityConfiguration -> reader
        is Transaction.State.ConfiguringAccessibilityMode -> reader
        is Transaction.State.CancelingAccessibilityMode -> reader
        is Transaction.State.PaymentAppList -> reader
        is Transaction.State.SelectingPaymentApp -> reader
        is Transaction.State.PinEntrance -> reader
        is Transaction.State.WrongPinEntered -> reader
        is Transaction.State.Authorizing -> reader
        is Transaction.State.RequireSignature -> reader
        is Transaction.State.UploadingSignature -> reader
        is Transaction.State.RemoveCard -> reader
        is Transaction.State.Canceling -> reader
        is Transaction.State.Approved -> reader
        is Transaction.State.ApprovedScreenDisplaying -> reader
        is Transaction.State.ApprovedScreenDisplayed -> reader
        is Transaction.State.Completed -> reader
        is Transaction.State.Failed -> reader
        is Transaction.State.CompletingFailedTransaction -> reader
    }
}
