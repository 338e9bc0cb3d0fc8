package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Prompts a reader with its own screens shows instead of a sent text.
 */
enum class ReaderPrompt {
    Hello,
    WaitingForAmount,
    AmountTooHigh,
    AmountTooLow,
    Approved,
    ApprovedRemoveCard,
    PaymentCancelled,
    PleaseSign,
    PleaseWait,
    ThankYou,
}

/**
 * Screens stored on the reader, shown by their [id].
 */
enum class ReaderScreen(val id: Int) {
    Hello(1),
    WaitingForAmount(2),
    ConfiguringReader(3),
    ConfirmationStatus(4),
    PleaseSign(5),
    RemoveCard(6),
    ApprovedRemoveCard(7),
    ApprovedThankYou(8),
    ApprovedThankYouWithTip(9),
    PaymentCancelled(10),
}
