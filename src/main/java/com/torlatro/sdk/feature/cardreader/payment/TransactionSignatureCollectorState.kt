/*
 * Sub-states of the signature-required stage of a transaction: the collection is canceled, still
 * collecting, or collected with a signature.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal interface TransactionSignatureCollectorState : TransactionReaderStates.SignatureRequired {
    interface Canceled : TransactionSignatureCollectorState
    interface Collecting : TransactionSignatureCollectorState
    interface Collected : TransactionSignatureCollectorState {
        val signature: Signature
        val isDetachedFromReader: Boolean
    }
}
