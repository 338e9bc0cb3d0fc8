package com.torlatro.sdk.feature.cardreader.payment.devmode

import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import java.util.Currency
import java.util.Date
import java.util.UUID

internal class DevModeRetrievePaymentResult() {

    /**
     * Each call gets a fresh id and the current date. The amount 1000, the uuid, the card details
     * and being refundable never change.
     */
    fun mockCardPaymentPayload(): CardPaymentPayload {
        val localCurrency = Currency.getInstance("GBP")
        val paymentDate = Date()
        val paymentId = UUID.randomUUID().toString()
        return CardPaymentPayload(
            referenceId = paymentId,
            transactionId = "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
            amount = 1000L,
            currency = localCurrency,
            date = paymentDate,
            cardType = "VISA",
            cardLastDigits = "0119",
            refundable = true
        )
    }

}
