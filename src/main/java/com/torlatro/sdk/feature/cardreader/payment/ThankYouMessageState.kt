/*
 * Completing-phase state reported once the reader shows the thank-you message.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal interface ThankYouMessageState: TransactionReaderStates.Completing {
    interface ThankYouMessageShown: ThankYouMessageState
}
