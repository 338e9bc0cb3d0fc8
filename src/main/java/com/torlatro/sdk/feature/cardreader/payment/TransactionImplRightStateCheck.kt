package com.torlatro.sdk.feature.cardreader.payment

// True while the transaction has not reached a final state.
internal object TransactionImplRightStateCheck : Function1<Transaction.State, Boolean> {
    /**
     * CompletingFailedTransaction counts as final here even though completion is still under way.
     */
    override fun invoke(state: Transaction.State): Boolean = state !is Transaction.State.Completed && state !is Transaction.State.Failed && state !is Transaction.State.CompletingFailedTransaction
}
