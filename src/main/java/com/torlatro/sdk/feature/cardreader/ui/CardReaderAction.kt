/*
 * Defines every request the host can make of the card reader feature as a parcelable sealed
 * hierarchy, and maps a general failure reason to an offline one. CardReaderFeature.screen turns
 * the screen actions (settings, direct pairing, payments, refunds, tipping) into fragments.
 * headless answers Transaction, and headlessApi answers the Offline queries. Payment,
 * OfflinePayment and Refund implement the CardAction contracts, so they share its field names and
 * refund validation.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.net.Uri
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * What the host app asks of the card reader feature: a screen ([CardReaderFeature.screen]) or a
 * headless call ([CardReaderFeature.headless], [CardReaderFeature.headlessApi]).
 */
sealed class CardReaderAction : Action {

    /** The paired readers list and pairing wizard (the integrated reader's info on terminals). */
    @Parcelize
    data object Settings : CardReaderAction()

    /** Pairs the reader that an app link (or an attached USB reader) names. */
    @Parcelize
    data class DirectPair(val uri: Uri) : CardReaderAction()

    /**
     * This is an online payment. Every parameter after amount has a default, so only reference and
     * amount are required.
     */
    @Parcelize
    data class Payment(
        override val reference: TransactionReference,
        override val amount: Long,
        override val tippingConfiguration: InternalTippingConfiguration? = null,
        override val enableInstallments: Boolean = true,
        override val hasAlternatives: Boolean = false,
        override val readerPaymentProperties: ReaderPaymentProperties = ReaderPaymentProperties.default(),
    ) : CardReaderAction(), CardAction.CardPayment {
        /**
         * processingMode is declared in the body, so it is left out of equals, hashCode, toString
         * and copy, and it is not written to the parcel. After unparceling, the initializer sets
         * it to ONLINE again.
         */
        @IgnoredOnParcel
        override val processingMode: ProcessingMode = ProcessingMode.ONLINE
    }

    /**
     * This has the same fields as Payment, but processingMode is a constructor parameter
     * defaulting to AUTO, so it is parcelled, compared and copied. requirements passes it to
     * isNetworkPrerequisite to decide whether network is needed.
     */
    @Parcelize
    data class OfflinePayment(
        override val reference: TransactionReference,
        override val amount: Long,
        override val tippingConfiguration: InternalTippingConfiguration? = null,
        override val enableInstallments: Boolean = true,
        override val hasAlternatives: Boolean = false,
        override val readerPaymentProperties: ReaderPaymentProperties = ReaderPaymentProperties.default(),
        override val processingMode: ProcessingMode = ProcessingMode.AUTO,
    ) : CardReaderAction(), CardAction.CardPayment

    /**
     * paymentReferenceId may be null at construction, and CardRefund.validate then returns a
     * failure. taxAmount and receiptNumber are extra to the CardRefund contract.
     */
    @Parcelize
    data class Refund(
        override val refundReference: TransactionReference,
        override val amount: Long,
        override val paymentReferenceId: String?,
        val taxAmount: Long? = null,
        val receiptNumber: String? = null,
    ) : CardReaderAction(), CardAction.CardRefund

    /**
     * readerModel picks the fragment in CardReaderFeature.screen. DatecsTouchV1 and
     * DatecsTerminal2 ignore showRefundTipToggle there, and models not listed in that when throw
     * AssertionError.
     */
    @Parcelize
    data class TippingSettings(
        val readerModel: ReaderModel,
        val marketUri: String,
        val showRefundTipToggle: Boolean? = null,
    ) : CardReaderAction()

    /** Looks up a card payment by its reference id (headless). */
    @Parcelize
    data class Transaction(val referenceId: String) : CardReaderAction()

    /** Offline payment queries (headless API). */
    sealed class Offline : CardReaderAction() {
        /**
         * headlessApi answers this with ActionInvalid unless the transactions manager's offline
         * manager is an OfflinePaymentManager.
         */
        @Parcelize
        data object ObserveOfflineEvents : Offline()

        @Parcelize
        data object VerifyOfflinePaymentSupport : Offline()

        /**
         * The amount goes to checkAvailability only after the reader itself passes
         * isReaderSupported.
         */
        @Parcelize
        data class VerifyOfflinePaymentReadiness(val amount: Long) : Offline()

        @Parcelize
        data object GetOfflinePaymentLimits : Offline()

        @Parcelize
        data object GetTotalStoredAmount : Offline()

        @Parcelize
        data object GetOfflinePayments : Offline()
    }
}

/**
 * Only NotAuthorized keeps its meaning, as NotLoggedIn. Every other reason becomes Unknown,
 * whatever its detail.
 */
internal fun FailureReason.toOfflinePaymentFailureReason(): OfflineCardFailureReason = when (this) {
    is TorlatroSDKFailureReason.NotAuthorized -> OfflineCardFailureReason.NotLoggedIn()
    else -> OfflineCardFailureReason.Unknown
}
