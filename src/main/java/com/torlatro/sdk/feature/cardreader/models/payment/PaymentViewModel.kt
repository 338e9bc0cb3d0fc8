/*
 * Defines the contract for a card payment model: callers send ViewIntent values and observe State
 * values. The states cover reader connection, reader updates, installments, gratuity,
 * accessibility modes, card reading, PIN, authorization and signature, ending in Completed or
 * Failed. Every state is an interface, so an implementation supplies the data. Three marker
 * interfaces group the states so a UI can test whether a state is cancelable, carries
 * TransactionInfo or names the selected reader. The companion create builds the implementation
 * from a TransactionsManager.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * Binds ViewModel's STATE and INTENT to the nested State and ViewIntent types, so intent accepts
 * only the subclasses declared below.
 */
interface PaymentViewModel : ViewModel<PaymentViewModel.State, PaymentViewModel.ViewIntent> {

    /**
     * Sealed, so a when over intents can be exhaustive without else. Only Start, UploadSignature
     * and CancelActiveTransactions are public, so code outside the module can construct only those
     * three.
     */
    sealed class ViewIntent {
        /**
         * Bundles every input needed to begin a payment. amount and features are plain Long
         * values, and nothing here validates them.
         */
        class Start(
            val amount: Long,
            val reference: TransactionReference,
            val tippingConfiguration: InternalTippingConfiguration,
            val features: Long,
            val readerPaymentProperties: ReaderPaymentProperties,
            val processingMode: ProcessingMode
        ) :
            ViewIntent() {
            /**
             * toString returns only the intent name, so logging a Start prints neither the amount
             * nor the reference nor the other fields.
             */
            override fun toString() = "Start"
        }

        /**
         * An object, so every Stop is the same instance and matches by equality in a when branch.
         */
        internal object Stop : ViewIntent() {
            override fun toString() = "Stop"
        }

        class UploadSignature(val signature: Signature) : ViewIntent() {
            /**
             * As with the other intents that carry data, toString leaves out the signature
             * contents.
             */
            override fun toString() = "UploadSignature"
        }

        /**
         * Carries one InstallmentOption, the same type listed by State.SelectInstallment. The
         * intent and that state share this simple name, so code using both must qualify one of
         * them.
         */
        internal class SelectInstallment(val option: InstallmentOption) : ViewIntent() {
            override fun toString() = "SelectInstallment"
        }

        internal object Cancel : ViewIntent() {
            override fun toString() = "Cancel"
        }

        /**
         * app is an Int, matching the type of appIndex in SelectingPaymentsApp, while
         * PaymentAppsList holds the apps as strings.
         */
        internal class SelectApp(val app: Int) : ViewIntent() {
            override fun toString() = "SelectApp"
        }

        /**
         * Carries a gratuity value with its request mode and a flag for whether it came from a
         * preset. SelectingGratuity exposes the same three pieces as amount, mode and isPreset.
         */
        internal class SelectGratuity(
            val gratuity: Long,
            val mode: GratuityRequestType,
            val isPreset: Boolean
        ) :
            ViewIntent() {
            override fun toString() = "SelectGratuity"
        }

        internal object CancelGratuity : ViewIntent() {
            override fun toString() = "CancelGratuity"
        }

        internal object ShowAvailableAccessibilityModes : ViewIntent() {
            override fun toString() = "ShowAvailableAccessibilityModes"
        }

        internal object HideAvailableAccessibilityModes : ViewIntent() {
            override fun toString() = "HideAvailableAccessibilityModes"
        }

        internal object HideAvailableAccessibilityModesInGratuity : ViewIntent() {
            override fun toString() = "HideAvailableAccessibilityModes"
        }

        /**
         * Shares its simple name with State.SelectAccessibilityMode, and its mode has the type
         * found in that state's supportedAccessibilityModes list.
         */
        internal class SelectAccessibilityMode(val mode: AccessibilityModeType) : ViewIntent() {
            override fun toString() = "SelectAccessibilityMode"
        }

        /**
         * Pairs a mode with one config, the same element type as
         * State.ConfigureAccessibilityMode.configurations; ConfiguringAccessibilityMode holds the
         * same mode and configuration pair.
         */
        internal class ConfigureAccessibilityMode(
            val mode: AccessibilityModeType,
            val config: AccessibilityModeConfig
        ) : ViewIntent() {
            override fun toString() = "ConfigureAccessibilityMode"
        }

        internal object CancelAccessibilityMode : ViewIntent() {
            override fun toString() = "CancelAccessibilityMode"
        }

        internal object CompleteFailedTransaction : ViewIntent() {
            override fun toString() = "CompleteFailedTransaction"
        }

        /**
         * Unlike the other data-free intents, this object is public, so callers outside the module
         * can send it.
         */
        object CancelActiveTransactions : ViewIntent() {
            override fun toString() = "CancelActiveTransactions"
        }
    }

    /**
     * A plain interface, not sealed, so a when over states needs an else branch and other types
     * may implement State.
     */
    interface State {
        /**
         * Initial, Loading and Canceling carry no data and implement no marker, so checks for
         * cancelability, transaction info or reader info all fail for them.
         */
        interface Initial : State
        interface Loading : State
        interface Canceling : State

        /**
         * The only state holding PurchaseInfo instead of TransactionInfo, so it does not implement
         * StateWithTransactionInfo.
         */
        interface BluetoothDisabled : State, CancelableState {
            val info: PurchaseInfo
        }

        interface ConnectReader : State, CancelableState, StateWithTransactionInfo {
            val directPairUri: String
            override val info: TransactionInfo
        }

        interface ReservingReader : State, CancelableState, StateWithTransactionInfo {
            val tag: String
            override val info: TransactionInfo
        }

        /**
         * configuring is the only field this state adds over the reader and transaction info.
         */
        interface ConnectingToReader : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            val configuring: Boolean
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface ReaderIsSwitchedOff : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface WaitingForReader : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * cardReaderInfo is declared directly rather than through StateWithReaderInfo, so an is
         * StateWithReaderInfo check does not match this state.
         */
        interface WakingUpReader : State, CancelableState, StateWithTransactionInfo {
            val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface ReaderUpdating : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            /**
             * progress is a bare Int, and this interface enforces no range on it.
             */
            val progress: Int
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface UpdateFailed : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            val error: UpdateReaderError
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface ReaderRebooting : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * Lists the options a ViewIntent.SelectInstallment can choose from; SelectingInstallment
         * holds a single option of the same type.
         */
        interface SelectInstallment : State, CancelableState, StateWithTransactionInfo {
            val options: List<InstallmentOption>
            override val info: TransactionInfo
        }

        interface SelectingInstallment : State, CancelableState, StateWithTransactionInfo {
            val option: InstallmentOption
            override val info: TransactionInfo
        }

        /**
         * allowCents and maxPercentage are exposed to the gratuity UI. This interface does not
         * check a SelectGratuity value against them.
         */
        interface WaitingForGratuity : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            val mode: GratuityRequestType
            val allowCents: Boolean
            val maxPercentage: Int
            val supportedAccessibilityModes: List<AccessibilityModeType>
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface GratuityNotSupported : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            val mode: GratuityRequestType
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * Like WakingUpReader, declares cardReaderInfo without StateWithReaderInfo, so code that
         * reads reader info through that marker skips this state.
         */
        interface CancelingGratuity : State, CancelableState, StateWithTransactionInfo {
            val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface SelectingGratuity : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            val mode: GratuityRequestType
            val amount: Long
            val isPreset: Boolean
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * Keeps the request mode alongside the error, so the same gratuity input can be shown
         * again with the GratuityValueError attached.
         */
        interface WrongGratuityValue : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            val mode: GratuityRequestType
            val error: GratuityValueError
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface StartingTransaction : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * hasAccessibilitySupport is the only field this state adds over the reader and
         * transaction info.
         */
        interface PresentCard : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            val hasAccessibilitySupport: Boolean
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * This and the four accessibility states after it do not implement CancelableState, so a
         * cancel check through that marker is false while they are shown.
         */
        interface SelectAccessibilityMode : State, StateWithReaderInfo, StateWithTransactionInfo {
            val supportedAccessibilityModes: List<AccessibilityModeType>
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface SelectingAccessibilityMode : State, StateWithReaderInfo, StateWithTransactionInfo {
            val mode: AccessibilityModeType
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface ConfigureAccessibilityMode : State, StateWithReaderInfo, StateWithTransactionInfo {
            val mode: AccessibilityModeType
            val configurations: List<AccessibilityModeConfig>
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface ConfiguringAccessibilityMode : State, StateWithReaderInfo,
            StateWithTransactionInfo {
            val mode: AccessibilityModeType
            val configuration: AccessibilityModeConfig
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface CancelingAccessibilityMode : State, StateWithReaderInfo, StateWithTransactionInfo {
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * CardPresented, SelectingPaymentsApp, WrongPinEntered, Authorizing, UploadingSignature,
         * WaitingCardRemoval, Approved and Completed are all outside CancelableState.
         */
        interface CardPresented : State, StateWithReaderInfo, StateWithTransactionInfo {
            val cardEntryMode: CardEntryMode
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * Cancelable while the app list is shown, but SelectingPaymentsApp, which holds the chosen
         * appIndex with the same cardEntryMode, is not.
         */
        interface PaymentAppsList : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            val apps: List<String>
            val cardEntryMode: CardEntryMode
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface SelectingPaymentsApp : State, StateWithReaderInfo, StateWithTransactionInfo {
            val appIndex: Int
            val cardEntryMode: CardEntryMode
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface PinEntrance : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            /**
             * digits is a bare Int, and this interface places no bound on it.
             */
            val digits: Int
            val canSkipPinEntrance: Boolean
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface WrongPinEntered : State, StateWithReaderInfo, StateWithTransactionInfo {
            val canSkipPinEntrance: Boolean
            /**
             * lastAttempt and canSkipPinEntrance are the only data beyond reader and transaction
             * info.
             */
            val lastAttempt: Boolean
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface Authorizing : State, StateWithReaderInfo, StateWithTransactionInfo {
            val cardEntryMode: CardEntryMode
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * Cancelable, unlike UploadingSignature. It exposes merchant and card details alongside
         * the usual reader and transaction info.
         */
        interface RequireSignature : State, CancelableState, StateWithReaderInfo,
            StateWithTransactionInfo {
            val merchantInfo: MerchantInfo
            val cardInfo: CardInfo
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface UploadingSignature : State, StateWithReaderInfo, StateWithTransactionInfo {
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface WaitingCardRemoval : State, StateWithReaderInfo, StateWithTransactionInfo {
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        interface Approved : State, StateWithReaderInfo, StateWithTransactionInfo {
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * Completed and Failed are the only states with readerConnectionType; only Completed adds
         * a result payload and cardEntryMode.
         */
        interface Completed : State, StateWithReaderInfo, StateWithTransactionInfo {
            val result: Transaction.TransactionResultPayload
            val cardEntryMode: CardEntryMode
            val readerConnectionType: String
            override val cardReaderInfo: SelectedReaderInfo
            override val info: TransactionInfo
        }

        /**
         * Carries neither transaction nor reader info and is not cancelable, so code that reads
         * info through the marker interfaces finds nothing here.
         */
        interface Failed : State {
            val reason: TransactionFailureReason
            val readerConnectionType: String
        }
    }

    /**
     * An empty marker whose only content is membership, tested with an is check. Which states
     * implement it is fixed by each state's declaration above.
     */
    interface CancelableState

    /**
     * Lets code read info from any state that carries it without naming the concrete state. The
     * states redeclare info only as an override of the same type.
     */
    interface StateWithTransactionInfo {
        val info: TransactionInfo
    }

    /**
     * Lets code read the selected reader from any state that implements it. WakingUpReader and
     * CancelingGratuity have the field but not this marker.
     */
    interface StateWithReaderInfo {
        val cardReaderInfo: SelectedReaderInfo
    }

    companion object {
        /**
         * Returns a new PaymentViewModelImpl on each call; ViewModelsFactoryImpl reaches the
         * payment model through here.
         */
        fun create(transactionsManager: TransactionsManager): PaymentViewModel {
            return PaymentViewModelImpl(transactionsManager)
        }
    }
}
