package com.torlatro.sdk

/**
 * The steps of a headless payment, in the order a [PaymentSession] emits them. It ends with
 * [Completed], [Failed] or [UncertainPayment].
 */
sealed class PaymentEvent {

    object Initial : PaymentEvent()

    /**
     * Waiting for an earlier payment on the reader to finish.
     */
    object Queued : PaymentEvent()

    /**
     * The outcome could not be learned; the payment may have gone through.
     */
    object UncertainPayment : PaymentEvent()

    data class Completed(val result: PaymentResult) : PaymentEvent()

    data class Failed(val failureReason: PaymentFailureReason) : PaymentEvent()

    /**
     * The reader waits for the card; with [requiresOnDeviceCvm] the cardholder must confirm on
     * their own device.
     */
    data class PresentCard(
        val tipAmount: Amount? = null,
        val reader: ActiveReader,
        val requiresOnDeviceCvm: Boolean,
    ) : PaymentEvent()

    data class CardPresented(val details: CardDetails) : PaymentEvent()

    data class ConnectingToReader(val step: Step) : PaymentEvent() {
        enum class Step {
            SelectingReader,
            NoReadersAvailable,
            ReservingReader,
            WaitingReaderConnected,
            WaitingReaderTurnedOn,
            WakingUpReader,
            ReaderUpdating,
            UpdateFailed,
            ReaderRebooting,
            ReaderReady,
        }
    }

    data class ProcessingPayment(val step: Step) : PaymentEvent() {
        enum class Step {
            SelectInstallment,
            SelectingPaymentApp,
        }
    }

    data class Pin(val step: Step) : PaymentEvent() {
        sealed class Step {
            data class PinEntrance(val digits: Int, val canSkipEntry: Boolean) : Step()

            /**
             * [attemptsRemaining] is false on the last attempt before the card is blocked.
             */
            data class WrongPinEntered(val attemptsRemaining: Boolean, val canSkipEntry: Boolean) : Step()
        }
    }

    data class Gratuity(val step: Step) : PaymentEvent() {

        /**
         * What the cardholder enters: a tip on top, a percentage, or the new total.
         */
        enum class Type {
            Extra,
            Percent,
            Total,
        }

        sealed class Step {
            data class Selecting(val mode: Type, val gratuity: Long?) : Step()

            data class WaitingForGratuity(val mode: Type) : Step()

            /**
             * [sum] is the total the rejected value would have given.
             */
            data class WrongValueEntered(val mode: Type, val error: Error, val sum: Long) : Step() {
                enum class Error {
                    TooHigh,
                    TooLow,
                }
            }

            object Cancelling : Step()

            data class NotSupported(val mode: Type) : Step()
        }
    }

    sealed class AuthorizePayment : PaymentEvent() {
        object Authorizing : AuthorizePayment()

        data class Authorized(val result: PaymentResult) : AuthorizePayment()
    }

    sealed class FinalizePayment : PaymentEvent() {
        object RemoveCard : FinalizePayment()

        object ApprovedScreenDisplaying : FinalizePayment()

        object ApprovedScreenDisplayed : FinalizePayment()

        /**
         * The payment went through, but the reader could not finish showing it.
         */
        data class ReaderFinalizationFailed(val reason: ReaderFinalizationFailureReason) : FinalizePayment()
    }

    data class Offline(val step: Step) : PaymentEvent() {
        sealed class Step {
            data class FallbackToOffline(val reason: OfflineFallbackReason) : Step()

            data class OfflineFallbackFailed(val error: PaymentFailureReason) : Step()

            object OfflinePaymentStored : Step()

            data class OfflinePaymentStoreFailed(val error: PaymentFailureReason) : Step()
        }
    }

    enum class ReaderFinalizationFailureReason {
        READER_DISCONNECTED,
        FINISH_TRANSACTION_ERROR,
        DISPLAY_APPROVED_SCREEN_ERROR,
    }
}
