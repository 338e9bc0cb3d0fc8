/*
 * Binds one action to TransactionImpl.reduce as a state-to-state function and logs each transition
 * with its action.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal class TransactionImplActionReducer(private val impl: TransactionImpl, private val action: Transaction.Action) : Function1<Transaction.State, Transaction.State> {
    override fun invoke(from: Transaction.State): Transaction.State = impl.reduce(from, action).also { impl.logger.d("State: $from -> $it. Action: $action") }
}
