package com.torlatro.sdk.feature.cardreader.payment

/**
 * This interface is responsible to check is this transaction is valid or not.
 */
internal interface PaymentMethodValidator {

    /**
     * Either Ok, or Failed carrying the reason from the first check that failed.
     */
    sealed class Result {
        object Ok : Result()
        class Failed(val reason: TransactionFailureReason) : Result()
    }

    fun validate(
        transactionInfo: TransactionInfo,
        configs: List<PaymentMethodConfiguration>
    ): Result
}
