/*
 * Forwards each pair of from and to states to TransactionImpl.mutate as a two-argument callback.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal class TransactionImplStateReference(private val receiver: TransactionImpl) : Function2<Transaction.State, Transaction.State, kotlin.Unit> {
    override fun invoke(from: Transaction.State, to: Transaction.State) {
        receiver.mutate(from, to)
    }
}
